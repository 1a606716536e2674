/*
 * Places the player 30 to the left of stage actor 2 on the same row and holds key bit 16 for 60
 * frames, recording every player state seen, whether both sides were in hit stop at once, and
 * whether live kind 2 and kind 1 actors appeared. It then asserts that the enemy lost hp, that all
 * three were seen, and that states 9 to 12 were all passed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AttackTest {
    @Test
    public void theAttackKeyRunsTheComboAndAHitShowsDamageAndFreezesBothSides() throws Exception {
        Play.newGame();
        Actor player = Actor.player;
        Actor enemy = Game.actorsById[2];
        player.x = enemy.x - 30;
        player.baseY = enemy.baseY;
        player.y = player.baseY;
        Game.keyDown(16);
        boolean number = false;
        boolean effect = false;
        boolean frozen = false;
        boolean[] states = new boolean[13];
        for (int i = 0; i < 60; i++) {
            Play.frames(1);
            // States 13 and above are folded into slot 0 so the index stays in range.
            states[player.state < 13 ? player.state : 0] = true;
            frozen |= enemy.hitStopTicks > 0 && player.hitStopTicks > 0;
            for (int j = 0; j < Game.actorCount; j++) {
                number |= Game.actors[j].kind == 2 && Game.actors[j].hp > 0;
                effect |= Game.actors[j].kind == 1;
            }
        }
        Game.keyUp(16);
        assertTrue(enemy.hp < enemy.maxHp);
        assertTrue(number && effect && frozen);
        assertTrue(states[9] && states[10] && states[11] && states[12]);
    }
}
