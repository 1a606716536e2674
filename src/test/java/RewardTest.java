/*
 * Kills enemy 2 with a seeded Random so that drops repeat from run to run, then checks the kill
 * count, experience, the loot dropped, its pickup, and level-ups. killFirstEnemy sets the enemy's
 * hp to 1 and attacks from 30 to its left, holding bit 16 for 8 frames. It then steps 60 frames,
 * noting whether any kind-10 actor appeared, and returns the first kind-7 actor, which pickUp then
 * walks onto.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RewardTest {
    /**
     * Static and shared by all tests; only the level-up test clears it before reading it.
     */
    private static boolean sawLevelUp;

    /**
     * Kills enemy 2 with the combo and returns the item actor it dropped, or null.
     */
    private static Actor killFirstEnemy(int seed, short[] dropTable) throws Exception {
        Game.random = new java.util.Random(seed);
        Actor enemy = Game.actorsById[2];
        if (dropTable != null) {
            enemy.dropTable = dropTable;
        }
        enemy.hp = 1;
        Play.place(Actor.player, enemy.x - 30, enemy.baseY);
        Game.keyDown(16);
        Play.frames(8);
        Game.keyUp(16);
        for (int i = 0; i < 60; i++) {
            Play.frames(1);
            sawLevelUp |= Play.countKind(10) > 0;
        }
        // Flag 64 is the flag the tests expect on a killed enemy, and later on loot that has been
        // picked up.
        assertTrue(enemy.hasFlag(64));
        for (int i = 0; i < Game.actorCount; i++) {
            if (Game.actors[i].kind == 7) {
                return Game.actors[i];
            }
        }
        return null;
    }

    private static void pickUp(Actor loot) {
        Play.place(Actor.player, loot.x, loot.baseY);
        Play.frames(3);
    }

    @Test
    public void aKilledEnemyDropsLootThatThePlayerPicksUpAndGivesExp() throws Exception {
        Play.newGame();
        Actor loot = killFirstEnemy(1, null);
        assertEquals(1, Game.killCounts[38]);
        // Starting from 0, one kill of this enemy gives 15 exp.
        assertEquals(15, Game.exp);
        // With seed 1 and the enemy's own drop table, the loot runs action 9 and holds an amount
        // from 10 to 100 in mp, which the pickup adds to money.
        assertEquals(9, loot.getAction());
        assertTrue(loot.mp >= 10 && loot.mp <= 100);
        pickUp(loot);
        assertEquals(loot.mp, Game.money);
        assertTrue(loot.hasFlag(64));
    }

    @Test
    public void aDroppedItemIsGrantedOrRefusedWhenThePlayerHasTooMany() throws Exception {
        // Replaces the enemy's drop table so that, with seed 1, the pickup adds one herb to the
        // starting 10, making 11.
        short[] herbs = {27, 27, 27, 27, 27, 1, 10, 100};
        Play.newGame();
        Actor loot = killFirstEnemy(1, herbs);
        pickUp(loot);
        assertEquals(11, Game.items[27].count);
        assertTrue(Game.screen().message.endsWith(Game.items[27].name));
        Play.newGame();
        // At 99 herbs the pickup is refused: the count stays the same, and the message starts with
        // the item name instead of ending with it.
        Game.items[27].count = 99;
        pickUp(killFirstEnemy(1, herbs));
        assertEquals(99, Game.items[27].count);
        assertTrue(Game.screen().message.startsWith(Game.items[27].name));
    }

    @Test
    public void aLevelUpCarriesTheExcessExpAndShowsTheEffect() throws Exception {
        Play.newGame();
        // The player is 5 exp short of a level, so the kill's 15 leaves 15 - 5 = 10 carried into
        // level 2.
        Game.exp = Game.expToNext - 5;
        int strength = Game.strength;
        int maxHp = Actor.player.maxHp;
        int expToNext = Game.expToNext;
        sawLevelUp = false;
        killFirstEnemy(1, null);
        assertEquals(2, Actor.player.level);
        assertEquals(10, Game.exp);
        // Each level-up adds 2 strength and raises maxHp and expToNext.
        assertEquals(strength + 2, Game.strength);
        assertTrue(Actor.player.maxHp > maxHp && Game.expToNext > expToNext);
        assertTrue(sawLevelUp);
    }
}
