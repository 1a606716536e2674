/*
 * Exercises the title screen, area and map changes, saving and the endings, all driven through
 * Play, with the save store deleted first where a test needs none. It checks what an area or map
 * change keeps (level, hp, mp) and what it resets, where gates 15 and 16 lead, and which stage
 * actors end the game. The save test sets position, stats, money, items, hotkeys, equipment,
 * quests and script, event and map values, saves through a crystal's script, starts over and
 * expects every value back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MapTest {
    private static void deleteSave() {
        // Clears the store named by Game.SAVE_STORE, so savedGame() finds nothing afterwards.
        try {
            RecordStore.deleteRecordStore(Game.SAVE_STORE);
        } catch (Exception e) {
            // there was none
        }
    }

    @Test
    public void theTitleStartsANewGameAndOffersContinueOnceASaveExists() throws Exception {
        Play.newGame();
        deleteSave();
        GameScreen screen = Game.screen();
        Game.returnToTitle();
        assertEquals(GameScreen.TITLE, screen.screenId);
        assertNull(Game.savedGame());
        // Down then 5 on the title must reach the play screen on map 0 with full hp.
        screen.keyPressed(Canvas.KEY_NUM8);
        screen.keyPressed(Canvas.KEY_NUM5);
        // Stops the loop so the asserts read a still state.
        Game.setRunning(false);
        assertEquals(GameScreen.PLAY, screen.screenId);
        assertEquals(0, Game.mapId);
        assertEquals(Actor.player.maxHp, Actor.player.hp);
        // With no save continueGame reports false; autoSave then writes one.
        assertFalse(Game.continueGame());
        Game.autoSave();
        assertNotNull(Game.savedGame());
    }

    @Test
    public void anAreaChangeKeepsTheMapAndTheLevelHpAndMp() throws Exception {
        Play.newGame();
        Actor player = Actor.player;
        player.level = 3;
        player.hp = 323;
        player.mp = 45;
        // Gate 15 leads to area 1 of the same map, arriving at x 700, baseY 230 with flag 1 set.
        Play.through(15);
        assertEquals(0, Game.mapId);
        assertEquals(1, Game.areaId);
        Actor arrived = Actor.player;
        // A new player actor is made on arrival, yet level, hp and mp carry over and the fade has
        // ended.
        assertTrue(arrived != player);
        assertEquals(700, arrived.x);
        assertEquals(230, arrived.baseY);
        assertTrue(arrived.hasFlag(1));
        assertEquals(3, arrived.level);
        assertEquals(323, arrived.hp);
        assertEquals(45, arrived.mp);
        assertEquals(0, Game.fadeLevel);
    }

    @Test
    public void aMapChangeLoadsTheOtherMapAndMapFiveStopsTheGame() throws Exception {
        Play.newGame();
        Game.maxHitCombo = 7;
        Actor.player.hp = 277;
        // Gate 16 leads to map 1 area 0 at x 80 without flag 1; hp carries over but maxHitCombo
        // goes back to 0.
        Play.through(16);
        assertEquals(1, Game.mapId);
        assertEquals(0, Game.areaId);
        assertEquals(80, Actor.player.x);
        assertFalse(Actor.player.hasFlag(1));
        assertEquals(277, Actor.player.hp);
        assertEquals(0, Game.maxHitCombo);
        Game.setRunning(true);
        // Meeting actor 6 there stops the game and shows MAP_END, and 5 then goes to the title.
        Play.meet(6);
        assertFalse(Game.isRunning());
        assertEquals(GameScreen.MAP_END, Game.screen().screenId);
        Game.screen().keyPressed(Canvas.KEY_NUM5);
        assertEquals(GameScreen.TITLE, Game.screen().screenId);
    }

    @Test
    public void aSaveIsContinuedWhereItWasMadeWithWhatThePlayerHad() throws Exception {
        Play.newGame();
        deleteSave();
        Play.through(15);
        Actor player = Actor.player;
        player.level = 4;
        // Recomputes maxHp for level 4, which the loaded game must match.
        Game.updatePlayerStats();
        player.hp = 299;
        Game.exp = 37;
        Game.money = 321;
        Game.items[27].count = 5;
        Game.hotkeys[1] = 27;
        Game.unequip(Game.equipment[2]);
        Game.acceptQuest(Game.quests[0]);
        Game.scriptVars[50] = 6;
        Game.setEventValue(3, 8);
        Game.setMapValue(9, 2, true);
        // Every value set above comes back after the restart, so the save that continueGame loads
        // is made while crystal 5's script runs.
        Actor crystal = Play.meet(5);
        int x = Actor.player.x;
        int y = Actor.player.baseY;
        int maxHp = player.maxHp;
        ScriptTest.answer(16, 5);
        ScriptTest.answer(16, 5);
        Play.frames(1);
        Game.screen().keyPressed(Canvas.KEY_NUM8);
        ScriptTest.answer(16, 5);
        Play.frames(1);
        assertFalse(crystal.scriptRunning);
        // A fresh game before continueGame shows the values come from the store, not from memory.
        Play.newGame();
        assertTrue(Game.continueGame());
        player = Actor.player;
        assertEquals(1, Game.areaId);
        assertEquals(x, player.x);
        assertEquals(y, player.baseY);
        assertEquals(4, player.level);
        assertEquals(299, player.hp);
        assertEquals(maxHp, player.maxHp);
        assertEquals(37, Game.exp);
        assertEquals(321, Game.money);
        assertEquals(5, Game.items[27].count);
        assertEquals(27, Game.hotkeys[1]);
        assertNull(Game.equipment[2]);
        assertTrue(Game.quests[0].accepted);
        assertEquals(6, Game.scriptVars[50]);
        assertEquals(8, Game.eventValues[3]);
        assertEquals(9, Game.mapValues[2]);
    }

    @Test
    public void theSageAndTheTabletEndTheGameAndAKeyLeadsToTheTitle() throws Exception {
        Play.newGame();
        Play.through(16);
        Play.meet(4);
        ScriptTest.answer(16, 5);
        assertEquals(GameScreen.ENDING, Game.screen().screenId);
        Game.screen().keyPressed(Canvas.KEY_NUM5);
        assertEquals(GameScreen.TITLE, Game.screen().screenId);
        Play.newGame();
        Play.through(16);
        Play.meet(5);
        ScriptTest.answer(16, 5);
        assertEquals(GameScreen.ENDING, Game.screen().screenId);
    }
}
