/*
 * Walks the player with direction bits and checks movement, stopping, the camera following, and
 * collision with walls, missing tiles and solid actors. Each test starts a fresh game and steps
 * frames by hand through Play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WalkTest {
    @Test
    public void theDirectionKeysMoveThePlayerDiagonallyAndReleaseStopsIt() throws Exception {
        Play.newGame();
        Actor player = Actor.player;
        int x = player.x;
        int y = player.baseY;
        // Bits 2 and 8 together raise both x and baseY, so the player moves diagonally.
        Game.keyDown(2 | 8);
        Play.frames(5);
        assertTrue(player.x > x);
        assertTrue(player.baseY > y);
        Game.keyUp(2 | 8);
        // Two frames let the player come to rest; after that, five frames change neither position,
        // and the state is 0.
        Play.frames(2);
        x = player.x;
        y = player.baseY;
        Play.frames(5);
        assertEquals(x, player.x);
        assertEquals(y, player.baseY);
        assertEquals(0, player.state);
    }

    @Test
    public void theCameraFollowsThePlayer() throws Exception {
        Play.newGame();
        // Ten extra frames after walking let the camera settle, centred on the player.
        Play.hold(2, 40);
        Play.frames(10);
        assertEquals(Actor.player.x - Game.VIEW_WIDTH / 2, Game.cameraX());
    }

    @Test
    public void wallsMissingTilesAndSolidActorsStopThePlayer() throws Exception {
        Play.newGame();
        Actor player = Actor.player;
        // Thirty frames of bit 1 reach the left wall; five more leave x where it was, between 10
        // and 19 past leftWall.
        Play.hold(1, 30);
        int x = player.x;
        Play.hold(1, 5);
        assertEquals(x, player.x);
        assertTrue(player.x >= Game.leftWall + 10 && player.x < Game.leftWall + 20);
        Play.place(player, 100, 230);
        // Forty frames of bit 4 stop the player within 4 of topWall.
        Play.hold(4, 40);
        assertTrue(player.baseY >= Game.topWall && player.baseY < Game.topWall + 4);
        // the pond: no tile from x 448 to 511 and y 224 to 287
        player.x = 430;
        player.baseY = 250;
        player.y = 250;
        // Walking right from 430 stops before the pond's edge at 448.
        Play.hold(2, 10);
        assertTrue(player.x < 448);
        // the townsperson stands at 220, 190
        player.x = 180;
        player.baseY = 190;
        player.y = 190;
        // Walking right from 180 stops before the townsperson at 220.
        Play.hold(2, 20);
        assertTrue(player.x < 220);
    }
}
