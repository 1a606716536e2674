/*
 * Drives the village's quest giver, shopkeeper, trader and storage with the same keys a player
 * would use, then checks quest flags, money, item counts and storage. Each test starts in area 1
 * through toVillage. Actors are reached with Play.meet, and their dialogs are closed with
 * ScriptTest.answer(16, n), which waits up to n frames for a dialog and then presses KEY_NUM5.
 * Between talks, leave takes the player out of the actor's box, so the next meet starts that
 * actor's script again rather than finding it still running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class QuestTest {
    /**
     * Play.through(15) has to end in area 1; the assert stops a test early instead of letting it
     * talk to the wrong actors.
     */
    private static void toVillage() throws Exception {
        Play.newGame();
        Play.through(15);
        assertEquals(1, Game.areaId);
    }

    /**
     * Moves the player to (700, 230) and runs two frames so the actor sees the player leave;
     * ScriptTest shows that a script starts again only after its box has been left.
     */
    private static void leave() {
        Play.place(Actor.player, 700, 230);
        Play.frames(2);
    }

    @Test
    public void theChiefGivesAQuestTakesItsReportAndGivesTheReward() throws Exception {
        toVillage();
        Quest quest = Game.quests[0];
        Actor chief = Play.meet(1);
        // Two dialogs are answered to take the quest; after them the quest must be both accepted
        // and shown.
        ScriptTest.answer(16, 5);
        ScriptTest.answer(16, 5);
        assertTrue(quest.accepted && quest.visible);
        assertNotNull(Game.questLine(quest));
        Play.frames(2);
        assertFalse(chief.scriptRunning);
        leave();
        // Two kills counted under index 38 meet the goal without a fight; aQuestWhoseGoalIsNotMet
        // shows that one kill is not enough.
        Game.killCounts[38] += 2;
        Play.meet(1);
        ScriptTest.answer(16, 5);
        ScriptTest.answer(16, 5);
        assertTrue(quest.completed && quest.reported);
        // The player starts with 0 money, so 200 is exactly the reward, along with one item 28.
        assertEquals(200, Game.money);
        assertEquals(1, Game.items[28].count);
        assertTrue(Game.questLine(quest).startsWith(quest.name));
        Play.frames(3);
        leave();
        Play.meet(1);
        // Once quest 0 is reported, the third talk opens with texts[3] and leads to quest 1 being
        // accepted.
        assertEquals(Game.texts[3], ScriptTest.answer(16, 5).lines[0]);
        ScriptTest.answer(16, 5);
        assertTrue(Game.quests[1].accepted);
        assertEquals(0, quest.killsBefore);
        Play.frames(3);
        leave();
        // Sets the count of item 27 to 12, above the starting 10, so that quest 1's goal holds
        // when it is reported.
        Game.items[27].count = 12;
        Play.meet(1);
        ScriptTest.answer(16, 5);
        ScriptTest.answer(16, 5);
        assertTrue(Game.quests[1].reported);
        Play.frames(3);
        leave();
        Play.meet(1);
        // When no quest is left, the opening line is texts[5]; answer gets up to 10 frames here.
        assertEquals(Game.texts[5], ScriptTest.answer(16, 10).lines[0]);
        Play.frames(3);
        assertNull(Game.currentQuest());
        assertEquals(0, quest.killsBefore);
        // Game.newGame has to clear acceptance for both quests, or a later test would start with
        // them taken.
        Game.newGame();
        assertFalse(Game.quests[0].accepted || Game.quests[1].accepted);
    }

    @Test
    public void aQuestWhoseGoalIsNotMetIsNotReportedButRemindedOf() throws Exception {
        toVillage();
        Quest quest = Game.quests[0];
        Play.meet(1);
        ScriptTest.answer(16, 5);
        ScriptTest.answer(16, 5);
        Play.frames(2);
        leave();
        // One kill only; visible false and reported true are planted so the test can see the
        // reminder set both back.
        Game.killCounts[38]++;
        quest.visible = false;
        quest.reported = true;
        Play.meet(1);
        Dialog reminder = ScriptTest.answer(16, 10);
        assertEquals(Game.texts[4], reminder.lines[0]);
        assertFalse(quest.completed || quest.reported);
        assertTrue(quest.visible);
        // No reward is paid when the goal is unmet: money stays at its starting 0.
        assertEquals(0, Game.money);
        assertNull(Game.questFor(1));
    }

    @Test
    public void theShopSellsForMoneyAndRefusesWithoutTheMoneyOrTheRoom() throws Exception {
        toVillage();
        GameScreen screen = Game.screen();
        Actor shopkeeper = Play.meet(2);
        ScriptTest.answer(16, 5);
        assertNotNull(screen.shop);
        // With no money, KEY_NUM5 leaves item 7 at its starting count of 1 and sets a note on the
        // shop instead.
        screen.keyPressed(Canvas.KEY_NUM5);
        assertEquals(1, Game.items[7].count);
        assertNotNull(screen.shop.note);
        // With 100 money, one purchase costs 40: 100 - 40 = 60, and the count goes from 1 to 2.
        Game.money = 100;
        screen.keyPressed(Canvas.KEY_NUM5);
        assertEquals(2, Game.items[7].count);
        assertEquals(60, Game.money);
        // A count of 99 blocks the purchase, so money stays at 60.
        Game.items[7].count = 99;
        screen.keyPressed(Canvas.KEY_NUM5);
        assertEquals(60, Game.money);
        // SOFT_LEFT closes the shop; two frames then let the shopkeeper's script finish.
        screen.keyPressed(GameScreen.SOFT_LEFT);
        assertNull(screen.shop);
        Play.frames(2);
        assertFalse(shopkeeper.scriptRunning);
        leave();
        Play.meet(2);
        // KEY_NUM8 before the dialog changes the choice answer makes. The following KEY_NUM5 takes
        // one herb (10 to 9) and adds 10 money (60 to 70).
        screen.keyPressed(Canvas.KEY_NUM8);
        ScriptTest.answer(16, 5);
        screen.keyPressed(Canvas.KEY_NUM5);
        assertEquals(9, Game.items[27].count);
        assertEquals(70, Game.money);
    }

    @Test
    public void theTraderBuysWhatIsHeldAndStorageKeepsItems() throws Exception {
        toVillage();
        GameScreen screen = Game.screen();
        Play.meet(3);
        // The trader opens on a SELL deal; item 4 is the weapon held at the start, so selling it
        // pays half its price and leaves nothing equipped.
        assertEquals(Shop.SELL, screen.shop.deals[0]);
        screen.keyPressed(Canvas.KEY_NUM5);
        assertEquals(Game.items[4].price / 2, Game.money);
        assertEquals(0, Game.items[4].count);
        assertNull(Game.equippedItem());
        screen.keyPressed(GameScreen.SOFT_LEFT);
        leave();
        Play.meet(4);
        int herbs = Game.items[27].count;
        // KEY_NUM8 moves the cursor down until the line for item 27 is selected; the loop relies
        // on item 27 being listed.
        int[] lines = screen.shop.lines();
        for (int i = 0; lines[i] != 27; i++) {
            screen.keyPressed(Canvas.KEY_NUM8);
        }
        // KEY_NUM5 puts one herb in storage; KEY_NUM6 then switches to the side where KEY_NUM5
        // takes it back out.
        screen.keyPressed(Canvas.KEY_NUM5);
        assertEquals(herbs - 1, Game.items[27].count);
        assertEquals(1, Game.storage[27]);
        screen.keyPressed(Canvas.KEY_NUM6);
        screen.keyPressed(Canvas.KEY_NUM5);
        assertEquals(herbs, Game.items[27].count);
        assertEquals(0, Game.storage[27]);
        // SOFT_RIGHT closes the shop too.
        screen.keyPressed(GameScreen.SOFT_RIGHT);
        assertNull(screen.shop);
    }
}
