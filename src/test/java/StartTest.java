/*
 * Starts a game from the title screen through the real key path, the same route a player takes. It
 * then checks map 0, the player's kind and loaded image, full hp and mp, 10 herbs and the starting
 * equipment. setRunning(false) and a wait of two frame periods give the screen change time to
 * happen before the assert; later frames are stepped by hand.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void newGameOnTheTitleStartsMapZeroWithTheStartingItemsAndFullHp() throws Exception {
        Play.newGame();
        Game.returnToTitle();
        Game.screen().keyPressed(javax.microedition.lcdui.Canvas.KEY_NUM5);
        Game.setRunning(false);
        Thread.sleep(2 * Game.FRAME_MILLIS);
        assertEquals(GameScreen.PLAY, Game.screen().screenId);
        Play.frames(3);
        Actor player = Actor.player;
        assertNotNull(player);
        assertEquals(0, Game.mapId);
        assertEquals(26, player.kind);
        assertTrue(Game.imageRefs[player.imageIds[0]] > 0);
        assertEquals(player.maxHp, player.hp);
        assertEquals(player.maxMp, player.mp);
        assertEquals(10, Game.items[27].count);
        assertSame(Game.items[4], Game.equipment[0]);
        assertSame(Game.items[22], Game.equipment[4]);
    }
}
