/*
 * Checks that derived stats follow level, strength, bonus mp and armour, and how dodge, critical
 * and power-up change a hit. It also covers the HUD's painted pixels and the way from game over
 * back to a new game. firstNumber stands the player by enemy 2 and looks for the first
 * damage-number actor whose parent is the victim.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StatsTest {
    @Test
    public void statsFollowTheLevelTheStatsAndTheArmour() throws Exception {
        Play.newGame();
        Actor player = Actor.player;
        int maxHp = player.maxHp;
        int maxMp = player.maxMp;
        int damage = Game.playerDamage;
        int expToNext = Game.expToNext;
        // At level 3 with 4 more strength and 7 bonus mp, maxMp rises by 20 for the level plus the
        // 7 bonus.
        player.level = 3;
        Game.strength += 4;
        Game.bonusMp += 7;
        Game.updatePlayerStats();
        assertTrue(player.maxHp > maxHp && Game.playerDamage > damage && Game.expToNext > expToNext);
        assertEquals(maxMp + 20 + 7, player.maxMp);
        maxHp = player.maxHp;
        // Taking off the item in equipment slot 1 lowers maxHp.
        Game.unequip(Game.equipment[1]);
        assertTrue(player.maxHp < maxHp);
        // resetStats brings strength back to 10 and exp back to 0.
        Game.resetStats();
        assertEquals(10, Game.strength);
        assertEquals(0, Game.exp);
    }

    /**
     * Puts the player beside enemy 2, attacking or not, and returns the first damage number shown
     * on the victim.
     */
    private static Actor firstNumber(boolean attack, Actor victim) throws Exception {
        Actor enemy = Game.actorsById[2];
        Play.place(Actor.player, enemy.x - 30, enemy.baseY);
        // Holds bit 16 on every frame when attacking, for up to 150 frames. The key is released on
        // both exits, so a later test does not start with it held down.
        for (int i = 0; i < 150; i++) {
            if (attack) {
                Game.keyDown(16);
            }
            Play.frames(1);
            for (int j = 0; j < Game.actorCount; j++) {
                if (Game.actors[j].kind == 2 && Game.actors[j].parent == victim) {
                    Game.keyUp(16);
                    return Game.actors[j];
                }
            }
        }
        Game.keyUp(16);
        return null;
    }

    @Test
    public void dodgeCriticalAndPowerUpDecideWhatAHitDoes() throws Exception {
        Play.newGame();
        // With dodge at 1000, the first hit on the player shows 0 and takes no hp.
        Game.dodge = 1000;
        Actor number = firstNumber(false, Actor.player);
        assertEquals(0, number.hp);
        assertEquals(Actor.player.maxHp, Actor.player.hp);

        Play.newGame();
        Game.critical = 1000;
        Actor enemy = Game.actorsById[2];
        number = firstNumber(true, enemy);
        assertTrue(number.wasHit);
        // Smallest critical hit allowed, using integer division from left to right. For example,
        // with playerDamage 30: 30 * 9 / 10 = 27, 27 * 4 / 3 = 36, plus the weapon bonus.
        int least = Game.playerDamage * 9 / 10 * 4 / 3 + Game.equippedItem().bonus();
        assertTrue(number.hp >= least && enemy.maxHp - enemy.hp == number.hp);

        Play.newGame();
        // With a power-up of 300 ticks, no number appears on the player within 150 frames, and hp
        // stays full.
        Game.powerUpActive = true;
        Actor.player.powerTicks = 300;
        assertEquals(null, firstNumber(false, Actor.player));
        assertEquals(Actor.player.maxHp, Actor.player.hp);
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Masks off the alpha byte so the sample can be compared with a 24-bit colour.
        return rgb[0] & 0xffffff;
    }

    @Test
    public void theHudShowsHpMpAndTheFocusedBossWhileShown() throws Exception {
        Play.newGame();
        Actor player = Actor.player;
        // Half hp and a boss in focus, so the sampled points fall on the HP bar, its empty half,
        // the MP bar and the boss bar near the bottom of the 240 by 320 image.
        player.hp = player.maxHp / 2;
        Actor boss = Game.actorsById[7];
        boss.bossFocus = true;
        Image image = Image.createImage(240, 320);
        Game.screen().paint(image.getGraphics());
        assertEquals(0xd03030, pixel(image, 10, 6));
        assertEquals(0x202020, pixel(image, 90, 6));
        assertEquals(0x3060d0, pixel(image, 90, 14));
        assertEquals(0xa030c0, pixel(image, 50, 302));
        Game.setHudVisible(false);
        Game.screen().paint(image.getGraphics());
        // With the HUD hidden, the HP bar's point no longer has that colour. The HUD is turned
        // back on because Game state carries over into later tests.
        assertFalse(pixel(image, 10, 6) == 0xd03030);
        Game.setHudVisible(true);
    }

    @Test
    public void whenThePlayerDiesTheGameIsOverAndFiveLeadsToTheTitleAndANewGame() throws Exception {
        Play.newGame();
        // Zero hp plus kill, then up to 120 frames for the game-over screen to appear.
        Actor.player.hp = 0;
        Actor.player.kill();
        for (int i = 0; i < 120 && Game.screen().screenId != GameScreen.GAME_OVER; i++) {
            Play.frames(1);
        }
        assertTrue(Game.gameOver);
        assertEquals(GameScreen.GAME_OVER, Game.screen().screenId);
        // The first KEY_NUM5 goes to the title and the second starts a new game, which clears
        // gameOver and restores full hp.
        Game.screen().keyPressed(Canvas.KEY_NUM5);
        assertEquals(GameScreen.TITLE, Game.screen().screenId);
        Game.screen().keyPressed(Canvas.KEY_NUM5);
        Game.setRunning(false);
        assertEquals(GameScreen.PLAY, Game.screen().screenId);
        assertFalse(Game.gameOver);
        assertEquals(Actor.player.maxHp, Actor.player.hp);
    }
}
