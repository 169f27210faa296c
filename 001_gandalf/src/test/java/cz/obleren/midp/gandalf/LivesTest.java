/*
 * Follows losing lives through GameHost. walkIntoEnemies pauses with KEY_POUND, lowers health,
 * moves the player to x 136 and resumes, so the enemies there land the final hit. After a death
 * the game goes to state 24. With lives left, it then goes to the intro (22) and a replayed level;
 * with none left, it goes to state 26 and then the menu. The last level's exit leads to state 29.
 */
package cz.obleren.midp.gandalf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** Losing health and lives, the game-over screen, and the victory after the twelfth level. */
public class LivesTest {
    /** Pauses play, puts the player among the enemies of the right corridor and resumes. */
    static void walkIntoEnemies(GameHost host, int health) throws InterruptedException {
        host.key(Canvas.KEY_POUND);
        host.waitForState(27);
        // Both values are set while the game sits in state 27, so play resumes with health and
        // position already in place.
        host.game.setHealthBar(health, true);
        host.game.playerX = 136;
        host.key(Canvas.KEY_POUND);
        host.waitForState(0);
    }

    @Test
    public void losingAllHealthCostsALifeAndReplaysTheLevel() throws Exception {
        final GameHost host = GameHost.start(true);
        host.newGame();
        assertEquals(3, host.game.lives);
        walkIntoEnemies(host, 10);
        host.waitForState(24);
        host.press(Canvas.FIRE);
        host.waitForState(22);
        assertEquals("a life is lost", 2, host.game.lives);
        host.press(Canvas.FIRE);
        host.waitForState(0);
        // x 16, 9 coins and health 100 are the start values that RulesTest checks for every level,
        // so these show the level was rebuilt.
        assertEquals("the level starts again", 16, host.game.playerX);
        assertEquals(9, host.game.coins);
        assertEquals(100, host.game.health);
    }

    @Test
    public void withNoLivesLeftTheGameEndsOnTheScoreScreen() throws Exception {
        GameHost host = GameHost.start(true);
        host.newGame();
        // With lives at 0, the next death takes the game to state 26 instead of the intro.
        host.game.lives = 0;
        walkIntoEnemies(host, 10);
        host.waitForState(24);
        host.press(Canvas.FIRE);
        host.waitForState(26);
        host.press(Canvas.FIRE);
        host.waitForScreen(List.class, 14);
    }

    @Test
    public void theTwelfthExitLeadsToTheVictoryAndTheTitle() throws Exception {
        GameHost host = GameHost.start(true);
        GandalfGame game = host.game;
        // Level 11 is the last of the twelve (0 to 11). Saving it lets Pokracovat start there, and
        // its exit raises currentLevel to 12.
        game.currentLevel = 11;
        game.lives = 2;
        game.score = 500;
        game.saveGame();
        host.menu("Pokracovat");
        host.waitForState(22);
        host.press(Canvas.FIRE);
        host.waitForState(0);
        PlayTest.playLevel(host);
        host.waitForState(29);
        assertEquals(12, game.currentLevel);
        // The bound is the saved 500 plus 2100, so the score must have grown by more than the exit
        // alone would give.
        assertTrue("lives and health count in the final bonus", game.score >= 500 + 2000 + 100);
        host.press(Canvas.FIRE);
        host.waitForState(11);
    }
}
