/*
 * Checks enemy behaviour with stage actors 2, 5 and 7. A nearby enemy must hurt the player and
 * then return near its spawn point once the player is moved away; the shooter must put live kind
 * 58 actors in play that lower the player's hp. The boss must pass through states 20, 21 and 22 in
 * turn, and in a fresh game it must take focus and lose hp when struck up close.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EnemyTest {
    @Test
    public void anEnemyClosesInHitsThePlayerAndGoesHome() throws Exception {
        Play.newGame();
        Actor player = Actor.player;
        Actor enemy = Game.actorsById[2];
        Play.place(player, enemy.x - 80, enemy.baseY);
        boolean reacted = false;
        for (int i = 0; i < 100; i++) {
            Play.frames(1);
            // Any of states 3, 5, 15 or 16 counts as a reaction.
            reacted |= player.state == 3 || player.state == 5 || player.state == 15 || player.state == 16;
        }
        assertTrue(reacted);
        assertTrue(player.hp < player.maxHp);
        Play.place(player, 60, 230);
        Play.frames(150);
        // Within 15 on each axis of the spawn point counts as home.
        assertTrue(Math.abs(enemy.x - enemy.spawnX) <= 15 && Math.abs(enemy.baseY - enemy.spawnBaseY) <= 15);
    }

    @Test
    public void theShooterFiresShotsThatHurt() throws Exception {
        Play.newGame();
        Actor player = Actor.player;
        Actor shooter = Game.actorsById[5];
        Play.place(player, shooter.x - 72, shooter.baseY);
        int shots = 0;
        for (int i = 0; i < 150; i++) {
            Play.frames(1);
            // Shots are summed frame by frame, so one live shot seen on any frame is enough.
            shots += Play.countKind(58);
        }
        assertTrue(shots > 0);
        assertTrue(player.hp < player.maxHp);
    }

    @Test
    public void theBossDivesAndTheBossHitLastHasFocus() throws Exception {
        Play.newGame();
        Actor player = Actor.player;
        Actor boss = Game.actorsById[7];
        Play.place(player, boss.x - 100, boss.baseY);
        assertTrue(Play.reaches(boss, 20, 200));
        assertTrue(Play.reaches(boss, 21, 30));
        assertTrue(Play.reaches(boss, 22, 60));
        // A fresh game resets the boss before the melee check.
        Play.newGame();
        boss = Game.actorsById[7];
        Play.place(Actor.player, boss.x - 30, boss.baseY);
        Game.keyDown(16);
        Play.frames(10);
        Game.keyUp(16);
        assertTrue(boss.bossFocus && boss.hp < boss.maxHp);
    }
}
