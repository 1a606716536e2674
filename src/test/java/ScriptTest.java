/*
 * Checks the script engine that comes with each stage. It covers loading scripts, texts and the
 * goal tile; scripts that start when the player enters an actor's box; a runner that loops; a
 * cutscene; a trainer; a one-time chest; and the interpreter's branches, calls and waits. A script
 * is an array of short rows, and each row's first value picks the operation. The helpers answer
 * and keyCode are package-visible and are also used by QuestTest to get through dialogs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScriptTest {
    /**
     * Puts the player at the given offset from the actor's x and baseY; an offset of (0, 0) puts
     * the player inside the actor's box.
     */
    private static Actor enter(int id, int dx, int dy) {
        Actor actor = Game.actorsById[id];
        Play.place(Actor.player, actor.x + dx, actor.baseY + dy);
        return actor;
    }

    /**
     * Runs frames until a dialog opens, then answers it with the key.
     */
    static Dialog answer(int bit, int frames) {
        // Stops early once a dialog is open; with frames = 1 only one frame is stepped. If none
        // opens, the assert below fails the test.
        for (int i = 0; i < frames && Game.screen().dialog == null; i++) {
            Play.frames(1);
        }
        Dialog dialog = Game.screen().dialog;
        assertNotNull(dialog);
        Game.screen().keyPressed(keyCode(bit));
        // Returns the dialog taken before the key was pressed, so callers can read its lines after
        // the key has closed it.
        return dialog;
    }

    /**
     * Bit 4 maps to KEY_NUM2, bit 8 to KEY_NUM8, and any other bit, 16 included, to KEY_NUM5.
     */
    static int keyCode(int bit) {
        return bit == 4 ? javax.microedition.lcdui.Canvas.KEY_NUM2
                : bit == 8 ? javax.microedition.lcdui.Canvas.KEY_NUM8 : javax.microedition.lcdui.Canvas.KEY_NUM5;
    }

    @Test
    public void theStagesScriptsTextsAndGoalLoadWithIt() throws Exception {
        Play.newGame();
        // Every loaded script has an id at the same index, and an actor's scriptIndex selects
        // both.
        assertEquals(Game.scripts.length, Game.scriptIds.length);
        Actor townsperson = Game.actorsById[1];
        assertEquals(1, Game.scriptIds[townsperson.scriptIndex]);
        assertEquals(32, Game.scripts[townsperson.scriptIndex][0][0]);
        assertEquals("\u6751\u6c11", Game.texts[0]);
        assertEquals(9, Game.goalRow);
        assertEquals(7, Game.goalCol);
    }

    @Test
    public void aRunnerRepeatsItsScriptAndOthersStartOnEnteringTheirBox() throws Exception {
        Play.newGame();
        // The runner runs for 100 frames with no input; var 10 reaching at least 4 shows its
        // script ran again and again.
        Play.frames(100);
        assertTrue(Game.scriptVars[10] >= 4);
        Actor switchB = enter(11, 0, 0);
        Play.frames(1);
        assertTrue(switchB.scriptRunning && switchB.triggerInside);
        answer(16, 1);
        // Leaving the box at (60, 230) clears both scriptRunning and triggerInside, so entering
        // again at the next step restarts the script.
        Play.place(Actor.player, 60, 230);
        Play.frames(2);
        assertFalse(switchB.scriptRunning || switchB.triggerInside);
        enter(11, 0, 0);
        Play.frames(1);
        assertTrue(switchB.scriptRunning);
    }

    @Test
    public void theTownspersonsCutsceneFreezesPansFadesTalksAndGivesControlBack() throws Exception {
        Play.newGame();
        Actor player = Actor.player;
        enter(1, -30, 0);
        Play.frames(2);
        // Two frames after the townsperson's box is entered, the player carries flag 8, input is
        // locked, a cutscene is running and the HUD is hidden.
        assertTrue(player.hasFlag(8) && Game.inputLocked && Game.cutscene && !Game.hudVisible);
        boolean bubble = false;
        boolean faded = false;
        // Waits up to 200 frames for the dialog, noting whether a kind-68 actor appeared and
        // whether the fade reached FADE_STEPS.
        for (int i = 0; i < 200 && Game.screen().dialog == null; i++) {
            Play.frames(1);
            bubble |= Play.countKind(68) > 0;
            faded |= Game.fadeLevel == Game.FADE_STEPS;
        }
        assertTrue(bubble && faded);
        // While the dialog is open, the camera is centred on the townsperson: its x minus half the
        // view width.
        assertEquals(Game.actorsById[1].x - Game.VIEW_WIDTH / 2, Game.cameraX());
        answer(16, 1);
        // Answering writes 1 to both eventValues[0] and mapValues[0].
        assertEquals(1, Game.eventValues[0]);
        assertEquals(1, Game.mapValues[0]);
        // After 60 frames every cutscene setting is undone, and the camera is locked on the player
        // and centred on the player again.
        Play.frames(60);
        assertFalse(player.hasFlag(8) || Game.inputLocked || Game.cutscene || Game.tutorialMode);
        assertTrue(Game.hudVisible && Game.cameraLocked);
        assertEquals(player, Game.cameraTarget);
        assertEquals(player.x - Game.VIEW_WIDTH / 2, Game.cameraX());
    }

    @Test
    public void theTrainerWaitsForTheAttackKeyMovesAndLetsOutADummy() throws Exception {
        Play.newGame();
        Actor trainer = enter(9, 0, 0);
        answer(16, 5);
        Play.frames(5);
        // The trainer's script stays on step 1 until the player presses bit 16 for one frame.
        assertEquals(1, trainer.scriptStep);
        Game.keyDown(16);
        Play.frames(1);
        Game.keyUp(16);
        // Counts kind-38 actors first, so the test can see that exactly one is added;
        // scriptVars[1] holds the new dummy's id.
        int dummies = Play.countKind(38);
        for (int i = 0; i < 60 && Game.screen().dialog == null; i++) {
            Play.frames(1);
        }
        assertEquals(dummies + 1, Play.countKind(38));
        Actor dummy = Game.actorsById[Game.scriptVars[1]];
        assertEquals(38, dummy.kind);
        answer(16, 1);
        Play.frames(2);
        // After the second dialog the trainer stands at x 320 and var 16 is 100.
        assertEquals(320, trainer.x);
        assertEquals(100, Game.scriptVars[16]);
        answer(16, 20);
        Game.screen().keyPressed(GameScreen.SOFT_RIGHT);
        // Stands the player at (150, 200) and steps up to 300 frames until the dummy changes the
        // player's hp; by then the dummy no longer has flag 4.
        Play.place(Actor.player, 150, 200);
        int hp = Actor.player.hp;
        for (int i = 0; i < 300 && Actor.player.hp == hp; i++) {
            Play.frames(1);
        }
        assertTrue(Actor.player.hp != hp && !dummy.hasFlag(4));
    }

    @Test
    public void theRightSwitchShowsTheChestWhichGivesHerbsOnce() throws Exception {
        Play.newGame();
        Actor chest = Game.actorsById[12];
        enter(11, 0, 0);
        answer(16, 5);
        // Actor 11's switch leaves var 14 at 0 and the chest still flagged 16. Actor 10's switch
        // sets var 14 to 1 and clears the flag.
        assertEquals(0, Game.scriptVars[14]);
        assertTrue(chest.hasFlag(16));
        enter(10, 0, 0);
        answer(16, 5);
        assertEquals(1, Game.scriptVars[14]);
        assertFalse(chest.hasFlag(16));
        int herbs = Game.items[27].count;
        enter(12, 0, 0);
        answer(16, 5);
        Play.frames(2);
        // The chest adds 3 herbs, sets flag 16 on itself again and turns the hint off.
        assertEquals(herbs + 3, Game.items[27].count);
        assertTrue(chest.hasFlag(16));
        assertFalse(Game.hintEnabled);
        Play.place(Actor.player, 60, 230);
        Play.frames(2);
        // On a second visit no dialog opens within 5 frames and no herbs are added.
        enter(12, 0, 0);
        Play.frames(5);
        assertNull(Game.screen().dialog);
        assertEquals(herbs + 3, Game.items[27].count);
    }

    /**
     * Gives the runner (actor 8) the script, with a callable script -2, and runs it.
     */
    private static Actor run(short[][] script, short[][] called) throws Exception {
        Play.newGame();
        Actor runner = Game.actorsById[8];
        Game.scripts[runner.scriptIndex] = script;
        Game.scripts[0] = called;
        Game.scriptIds[0] = -2;
        runner.scriptRunning = false;
        return runner;
    }

    @Test
    public void branchesJumpCallsReturnAndWaitsResume() throws Exception {
        // var 20 = 5; if var 20 < 3 go on, else jump to step 3 (runs step 4); step 2 is skipped
        Actor runner = run(new short[][] {{2, 20, 0, 0, 5}, {3, 20, 0, 0, 3, 3}, {2, 21, 0, 0, 1}, {-1},
            {2, 22, 0, 0, 7}, {10, -2}, {2, 23, 1, 0, 1}, {0, 3}, {2, 24, 0, 0, 9}, {9}, {-1}},
                new short[][] {{2, 23, 0, 0, 40}, {9}, {-1}});
        // The asserts pin the timing. Frame 1 runs into the call and stops at the called script's
        // wait row, after setting var 23 to 40. Two frames later the return has happened and row 6
        // has made var 23 equal to 41. Var 24 is still 0 two frames after that and 9 one frame
        // later, so row {0, 3} holds the runner for those frames.
        Play.frames(1);
        assertEquals(0, Game.scriptVars[21]);
        assertEquals(7, Game.scriptVars[22]);
        Play.frames(2);
        assertEquals(41, Game.scriptVars[23]);
        Play.frames(2);
        assertEquals(0, Game.scriptVars[24]);
        Play.frames(1);
        assertEquals(9, Game.scriptVars[24]);
    }
}
