/*
 * Exercises skills, item hotkeys, automatic healing at low hp, equipment stats and the menu. Input
 * goes through Game.keyDown and keyUp bits and through GameScreen key presses. learnAll unlocks
 * every entry of Game.skills, and press holds a set of bits for exactly one frame. Equipment
 * changes are made by a script given to the runner, actor 8, so they take the same path the game's
 * own scripts use.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SkillTest {
    private static void learnAll() {
        for (int i = 0; i < Game.skills.length; i++) {
            Game.unlock(2048, Game.skills[i]);
        }
    }

    private static void press(int bits) {
        Game.keyDown(bits);
        Play.frames(1);
        Game.keyUp(bits);
    }

    @Test
    public void theFiveSkillsReachEverySkillStateAndEffect() throws Exception {
        Play.newGame();
        learnAll();
        Actor player = Actor.player;
        // Sized to cover every state up to 22 and every actor kind up to 69 that the asserts
        // check.
        boolean[] states = new boolean[23];
        boolean[] kinds = new boolean[70];
        // Each key is paired with the skill index whose price it should cost. The last pair casts
        // skill 1 with bit 2 held as well.
        int[] keys = {128, 256, 512, 1024, 2048, 256 | 2};
        int[] skills = {0, 1, 2, 3, 4, 1};
        for (int k = 0; k < keys.length; k++) {
            // Refills mp before each cast so the cost can be checked as maxMp minus the skill's
            // price.
            player.mp = player.maxMp;
            Game.keyDown(keys[k]);
            Play.frames(1);
            // Releases the skill bit but leaves bit 2 down for the first frame of the loop, which
            // then lets it go.
            Game.keyUp(keys[k] & ~2);
            assertEquals(player.maxMp - Game.skills[skills[k]].price, player.mp);
            for (int i = 0; i < 40; i++) {
                Play.frames(1);
                Game.keyUp(2);
                states[player.state] = true;
                for (int j = 0; j < Game.actorCount; j++) {
                    kinds[Game.actors[j].kind] = true;
                }
            }
            // Thirty idle frames let one skill finish before the next is cast.
            Play.frames(30);
        }
        for (int state = 17; state <= 22; state++) {
            assertTrue("state " + state, states[state]);
        }
        for (int kind = 60; kind <= 67; kind++) {
            assertTrue("kind " + kind, kinds[kind]);
        }
    }

    @Test
    public void aLockedSkillOrTooLittleMpCastsNothing() throws Exception {
        Play.newGame();
        Actor player = Actor.player;
        // Nothing has been learned yet, so bit 128 takes no mp and the state stays 0.
        press(128);
        Play.frames(1);
        assertEquals(player.maxMp, player.mp);
        assertEquals(0, player.state);
        learnAll();
        // Once learned, one mp less than the price is still refused, and mp is unchanged.
        player.mp = Game.skills[0].price - 1;
        press(128);
        Play.frames(1);
        assertEquals(Game.skills[0].price - 1, player.mp);
        assertEquals(0, player.state);
    }

    @Test
    public void itemKeysAndLowHpUseItemsUntilNoneAreLeft() throws Exception {
        Play.newGame();
        Actor player = Actor.player;
        // With hp at maxHp - 150, bit 4096 uses a herb, which heals 100: hp becomes maxHp - 50 and
        // the count goes from 10 to 9.
        player.hp = player.maxHp - 150;
        press(4096);
        assertEquals(9, Game.items[27].count);
        assertEquals(player.maxHp - 50, player.hp);
        // Item 28 is granted and put on hotkey 1. Bit 8192 uses it for 50 mp; pressed again with
        // none left, it gives nothing.
        Game.grantItem(28, 1, false);
        Game.hotkeys[1] = 28;
        player.mp = 0;
        press(8192);
        assertEquals(0, Game.items[28].count);
        assertEquals(50, player.mp);
        player.mp = 0;
        press(8192);
        assertEquals(0, player.mp);
        // With hp at 10 and one herb left, two frames are enough for it to be used without a key:
        // 10 + 100 = 110.
        Game.items[27].count = 1;
        player.hp = 10;
        Play.frames(2);
        assertEquals(0, Game.items[27].count);
        assertEquals(110, player.hp);
        // With no herbs left, neither low hp nor bit 4096 heals.
        player.hp = 10;
        Play.frames(2);
        press(4096);
        assertEquals(10, player.hp);
    }

    @Test
    public void equipmentChangesTheStatsAndTheWeaponBonus() throws Exception {
        Play.newGame();
        assertSame(Game.items[4], Game.equippedItem());
        assertSame(Game.items[7], Game.equipment[1]);
        assertSame(Game.items[13], Game.equipment[2]);
        assertSame(Game.items[19], Game.equipment[3]);
        assertSame(Game.items[22], Game.equipment[4]);
        // The starting weapon gives an equipCritical of 10.
        assertEquals(10, Game.equipCritical);
        int maxMp = Actor.player.maxMp;
        int dodge = Game.equipmentStats(Game.equipment)[5];
        Actor runner = Game.actorsById[8];
        Game.grantItem(1, 1, false);
        // Rows 71 and 72 equip item 1 into slot 4 and leave no weapon equipped. maxMp is expected
        // to lose 20 and gain 10, while the stat at index 5 stays the same.
        Game.scripts[runner.scriptIndex] = new short[][] {{71, 1}, {72, 0}, {9}, {-1}};
        Play.frames(1);
        assertSame(Game.items[1], Game.equipment[4]);
        assertEquals(maxMp - 20 + 10, Actor.player.maxMp);
        assertEquals(dodge, Game.equipmentStats(Game.equipment)[5]);
        assertNull(Game.equippedItem());
        assertEquals(0, Game.equipCritical);
    }

    @Test
    public void theMenuUsesEquipsSetsTheHotkeyAndMovesAScriptOn() throws Exception {
        Play.newGame();
        GameScreen screen = Game.screen();
        screen.keyPressed(GameScreen.SOFT_LEFT);
        assertTrue(screen.menu.visible);
        // The item held last is the herb; KEY_NUM8 steps the cursor down to it and KEY_POUND puts
        // it on hotkey 1.
        Item[] held = Menu.heldItems();
        assertSame(Game.items[27], held[held.length - 1]);
        for (int i = 1; i < held.length; i++) {
            screen.keyPressed(javax.microedition.lcdui.Canvas.KEY_NUM8);
        }
        screen.keyPressed(javax.microedition.lcdui.Canvas.KEY_POUND);
        assertEquals(27, Game.hotkeys[1]);
        Actor.player.hp = 1;
        // KEY_NUM5 uses the selected herb: hp 1 + 100 = 101.
        screen.keyPressed(javax.microedition.lcdui.Canvas.KEY_NUM5);
        assertEquals(101, Actor.player.hp);
        // KEY_NUM6 then KEY_NUM5 leaves no weapon equipped; KEY_NUM4 then KEY_NUM5 equips item 4
        // again.
        screen.keyPressed(javax.microedition.lcdui.Canvas.KEY_NUM6);
        screen.keyPressed(javax.microedition.lcdui.Canvas.KEY_NUM5);
        assertNull(Game.equippedItem());
        screen.keyPressed(javax.microedition.lcdui.Canvas.KEY_NUM4);
        screen.keyPressed(javax.microedition.lcdui.Canvas.KEY_NUM5);
        assertSame(Game.items[4], Game.equippedItem());
        screen.keyPressed(GameScreen.SOFT_RIGHT);
        assertFalse(screen.menu.visible);

        Actor runner = Game.actorsById[8];
        // Row 14 opens the menu on page 1 and holds the script: var 40 stays 0 while the menu is
        // open and becomes 1 only after SOFT_LEFT.
        Game.scripts[runner.scriptIndex] = new short[][] {{14}, {2, 40, 0, 0, 1}, {0, 100}, {-1}};
        Play.frames(2);
        assertTrue(screen.menu.visible);
        assertEquals(1, screen.menu.page);
        assertEquals(0, Game.scriptVars[40]);
        screen.keyPressed(GameScreen.SOFT_LEFT);
        assertEquals(1, Game.scriptVars[40]);
    }
}
