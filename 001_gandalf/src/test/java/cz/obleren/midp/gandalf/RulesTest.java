/*
 * Checks the rules beneath the play tests by changing GandalfGame fields directly while play is
 * paused with KEY_POUND (state 27), then resuming with KEY_POUND (state 0). The level loop jumps
 * to each of the twelve levels by setting currentLevel and gameState 4, then checks the loaded
 * grid, enemies and start positions. Other tests call checkLanding, applyTileEffect and fireShot
 * on the test thread, then let the game thread run to see the effect.
 */
package cz.obleren.midp.gandalf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The rules the jobs rest on: levels from data.bin, enemies, and tiles turned back. */
public class RulesTest {
    /**
     * The same key both pauses and resumes, so pause and resume calls must alternate.
     */
    static void pause(GameHost host) throws InterruptedException {
        host.key(Canvas.KEY_POUND);
        host.waitForState(27);
    }

    static void resume(GameHost host) throws InterruptedException {
        host.key(Canvas.KEY_POUND);
        host.waitForState(0);
    }

    @Test
    public void everyLevelLoadsFromTheDataFileAndItsExitOpens() throws Exception {
        GameHost host = GameHost.start(true);
        host.newGame();
        GandalfGame game = host.game;
        for (int level = 0; level < 12; level++) {
            pause(host);
            game.currentLevel = (byte) level;
            // Setting 4 makes the game thread load currentLevel and show its intro in state 22,
            // the same path an exit takes.
            game.gameState = 4;
            host.waitForState(22);
            host.press(Canvas.FIRE);
            host.waitForState(0);
            assertEquals(32, game.cellWidth);
            assertEquals(24, game.cellHeight);
            assertEquals("tiles to colour", 9, game.coins);
            assertEquals("enemies", 5, game.spriteCount);
            int types = 0;
            for (int i = 0; i < game.spriteCount; i++) {
                // Each enemy's type in column 5 sets one bit; types 0, 1, 2, 3 and 5 give 1 + 2 +
                // 4 + 8 + 32 = 0x2f.
                types |= 1 << game.entities[i][5];
            }
            assertEquals("types 0, 1, 2, 3 and 5", 0x2f, types);
            assertEquals(16, game.playerX);
            assertEquals(176, game.playerY);
            assertEquals(216, game.position[0]);
            assertEquals(120, game.position[1]);
            for (int x = 0; x < 32; x++) {
                for (int y = 0; y < 24; y++) {
                    // Map codes of 33 and above must be gone once the level is built.
                    assertTrue("symbols are cleared from the map", game.tileMap[x][y] < 33);
                }
            }

            pause(host);
            // Stepping coins from 1 to 0 passes the counter through its last step, after which the
            // exit cells must change.
            game.setCoins(1);
            game.setCoins(0);
            resume(host);
            final GandalfGame opened = game;
            host.waitFor("the exit of level " + (level + 1) + " to open", new GameHost.Check() {
                public boolean met() {
                    // Codes of 14 or more at both (27,13) and (28,14) are taken as the open exit.
                    return opened.tileMap[27][13] >= 14 && opened.tileMap[28][14] >= 14;
                }
            });
        }
    }

    @Test
    public void enemiesHurtAndAreShotOrSquashed() throws Exception {
        final GameHost host = GameHost.start(true);
        host.newGame();
        final GandalfGame game = host.game;
        LivesTest.walkIntoEnemies(host, 100);
        host.waitFor("a hit", new GameHost.Check() {
            public boolean met() {
                return game.health < 100;
            }
        });
        assertTrue("unhurt for a while after a hit", game.unhurtTime > 0);

        pause(host);
        int enemy = 3;
        assertEquals(0, game.entities[enemy][5]);
        // Places the player at the enemy's x, with y set to the enemy's y less the value in column
        // 8.
        game.playerX = game.entities[enemy][0];
        game.playerY = game.entities[enemy][1] - game.entities[enemy][8];
        int score = game.score;
        game.checkLanding(2);
        assertEquals("landing on its head squashes it", 2, game.entities[enemy][2]);
        assertEquals(score + 20, game.score);

        game.playerX = 136;
        game.playerY = 176;
        game.setPlayerState(1);
        // A large unhurtTime keeps further hits from ending the run while the player stands among
        // the enemies and shoots.
        game.unhurtTime = 60000;
        resume(host);
        final int[] dead = new int[1];
        host.waitFor("an enemy shot", new GameHost.Check() {
            public boolean met() {
                // FIRE is pressed only once shotCooldown has run out, and held for 120 ms before
                // release.
                if (game.shotCooldown <= 0) {
                    host.hold(Canvas.FIRE);
                    try {
                        Thread.sleep(120);
                    } catch (InterruptedException e) {
                    }
                    host.release(Canvas.FIRE);
                }
                // dead is an array so the anonymous Check can write it; it is reset on each poll
                // and counts enemies whose type has gone negative, and two end the wait.
                dead[0] = 0;
                for (int i = 0; i < game.spriteCount; i++) {
                    dead[0] += game.entities[i][5] < 0 ? 1 : 0;
                }
                return dead[0] >= 2;
            }
        });
    }

    @Test
    public void theTileEaterTurnsColouredTilesBack() throws Exception {
        final GameHost host = GameHost.start(true);
        host.newGame();
        final GandalfGame game = host.game;
        pause(host);
        for (int x = 17; x < 31; x++) {
            // Sets row 22 from x 17 to 30 to 7, the code PlayTest finds on a coloured tile.
            game.tileMap[x][22] = 7;
        }
        resume(host);
        host.waitFor("a tile turned back and counted", new GameHost.Check() {
            public boolean met() {
                int turned = 0;
                for (int x = 17; x < 31; x++) {
                    turned += game.tileMap[x][22] == 2 ? 1 : 0;
                }
                // Each tile turned back to 2 adds one to coins above 9, so the two counts must
                // match; for example, 2 tiles at 2 with 11 coins.
                return game.coins > 9 && turned == game.coins - 9;
            }
        });
    }

    @Test
    public void weaponUpgradesStopWithinTheShotTables() throws Exception {
        GameHost host = GameHost.start(true);
        host.newGame();
        GandalfGame game = host.game;
        pause(host);
        for (int i = 0; i < 10; i++) {
            // The same tile effect is applied ten times at those values, more than the caps allow,
            // so both caps are reached.
            game.applyTileEffect(88, 112, 22);
        }
        // shotPower indexes GandalfCanvas.delays, and shotLimit may not exceed the shots array.
        assertTrue(game.shotPower < GandalfCanvas.delays.length);
        assertTrue(game.shotLimit <= game.shots.length);
        assertTrue("more shots, shorter cooldown", game.shotLimit > 1 && game.shotPower > 0);
    }

    @Test
    public void shotsInFlightDoNotOutliveTheLevel() throws Exception {
        final GameHost host = GameHost.start(true);
        host.newGame();
        final GandalfGame game = host.game;
        pause(host);
        game.setPlayerState(1);
        // fireShot while paused adds one shot, which the level change below must not carry into
        // the new level.
        game.fireShot();
        assertEquals(1, game.shotCount);
        game.gameState = 4;
        host.waitForState(22);
        host.press(Canvas.FIRE);
        host.waitForState(0);
        pause(host);
        game.setPlayerState(1);
        // The cooldown is zeroed so the earlier shot's cooldown does not block this one.
        game.shotCooldown = 0;
        game.fireShot();
        // A value of 0 or above in shots[0][0] shows slot 0 was filled again.
        assertTrue("a new level can shoot again", game.shots[0][0] >= 0);
    }
}
