/*
 * Drives the dialogs of stage actors 13, 11 and 14 through ScriptTest.answer and raw key codes. It
 * checks that an open dialog keeps the player still and the script variables unchanged, that each
 * choice lands in scriptVars, and that every script ends with no dialog left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class DialogTest {
    @Test
    public void theFortuneTellersLinesQuestionAndTalkTakeTheKeysAndMoveTheScriptOn() throws Exception {
        Play.newGame();
        Actor teller = Play.meet(13);
        Dialog lines = Game.screen().dialog;
        assertEquals("\u7b97\u547d\u5148\u751f", lines.title);
        assertTrue(Game.dialogOpen && Game.screen().busy);
        int x = Actor.player.x;
        // The right key while the dialog is up must not move the player.
        Game.screen().keyPressed(Canvas.KEY_NUM6);
        Play.frames(3);
        assertEquals(x, Actor.player.x);
        // scriptVars[10] must stay the same for 30 frames while the dialog holds the script.
        int counted = Game.scriptVars[10];
        Play.frames(30);
        assertEquals(counted, Game.scriptVars[10]);
        ScriptTest.answer(16, 1);
        assertFalse(Game.dialogOpen);
        assertEquals(2, ScriptTest.answer(16, 1).options.length);
        // Answering without moving the choice stores 1 and leaves item 27 at 9.
        assertEquals(1, Game.scriptVars[30]);
        ScriptTest.answer(16, 1);
        assertEquals(9, Game.items[27].count);
        Dialog talk = ScriptTest.answer(16, 1);
        assertEquals(4, talk.portrait.kind);
        Play.frames(1);
        // One more frame after the last dialog lets the script finish.
        assertFalse(teller.scriptRunning);
        assertNull(Game.screen().dialog);
    }

    @Test
    public void answeringNoPutsZeroAndANoticeClosesOnAKeyOrByItself() throws Exception {
        Play.newGame();
        Play.meet(13);
        ScriptTest.answer(16, 1);
        // Moving down first picks the other option, which stores 0 and leaves item 27 at 10.
        Game.screen().keyPressed(Canvas.KEY_NUM8);
        ScriptTest.answer(16, 1);
        assertEquals(0, Game.scriptVars[30]);
        assertEquals(10, Game.items[27].count);
        assertEquals(0, Game.screen().dialog.ticks);
        ScriptTest.answer(16, 1);
        assertNull(Game.screen().dialog);
        // Actor 11's notice closes by itself within 40 frames, with no key.
        Actor switchB = Play.meet(11);
        assertNotNull(Game.screen().dialog);
        Play.frames(40);
        assertNull(Game.screen().dialog);
        assertFalse(switchB.scriptRunning);
    }

    @Test
    public void theScholarsChoiceInputPortraitAndHeldDialog() throws Exception {
        Play.newGame();
        Actor scholar = Play.meet(14);
        // Down then an answer stores 1 in scriptVars[31].
        Game.screen().keyPressed(Canvas.KEY_NUM8);
        ScriptTest.answer(16, 1);
        assertEquals(1, Game.scriptVars[31]);
        Game.screen().keyPressed(Canvas.KEY_NUM4);
        Game.screen().keyPressed(Canvas.KEY_NUM4);
        Game.screen().keyPressed(Canvas.KEY_NUM6);
        Game.screen().keyPressed(Canvas.KEY_STAR);
        Game.screen().keyPressed(Canvas.KEY_NUM9);
        Game.screen().keyPressed(Canvas.KEY_POUND);
        // The key sequence ending in # must leave the input text as hw.
        assertEquals("hw", Game.inputText);
        Dialog portrait = Game.screen().dialog;
        // The next dialog shows Game.portraitActor at action 1 while the scholar holds the focus,
        // which the answer then clears.
        assertSame(Game.portraitActor, portrait.portrait);
        assertEquals(1, Game.portraitActor.getAction());
        assertSame(scholar, Actor.focusedActor);
        ScriptTest.answer(16, 1);
        assertNull(Actor.focusedActor);
        Dialog held = Game.screen().dialog;
        assertTrue(held.hold);
        // A held dialog ignores the 5 key and closes on its own within 25 frames, ending the
        // script.
        Game.screen().keyPressed(Canvas.KEY_NUM5);
        assertSame(held, Game.screen().dialog);
        Play.frames(25);
        assertNull(Game.screen().dialog);
        assertFalse(scholar.scriptRunning);
    }
}
