import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StartTest {
    @Test
    public void aNewGameStartsOnMapZeroWithTheStartingItemsAndFullHp() throws Exception {
        Play.newGame();
        Play.frames(3);
        Actor player = Actor.player;
        assertNotNull(player);
        assertEquals(0, Game.mapId);
        assertEquals(26, player.kind);
        assertEquals(player.maxHp, player.hp);
        assertEquals(player.maxMp, player.mp);
        assertEquals(10, Game.items[27].count);
        assertSame(Game.items[4], Game.equipment[0]);
        assertSame(Game.items[22], Game.equipment[4]);
    }
}
