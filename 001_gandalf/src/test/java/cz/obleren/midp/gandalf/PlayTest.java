/*
 * Plays the first level with held keys. walkTo holds a direction until playerX passes a target.
 * playLevel follows the route also used by LivesTest: right to x 118, up the ladder until y 120
 * with playerState 1, then right until gameState leaves 0. The tests check coins (tiles still to
 * colour), the tile map, the score banner timer, pause on KEY_POUND, help on KEY_STAR, and
 * resuming from the menu.
 */
package cz.obleren.midp.gandalf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** The jobs of a running game: walking, colouring, the exit, the score banner, pause and help. */
public class PlayTest {
    /** Holds a direction until the player's x reaches target. */
    static void walkTo(final GameHost host, int action, final int targetX) throws InterruptedException {
        host.hold(action);
        // Any action other than RIGHT is waited on as leftward, with x falling to the target.
        final boolean right = action == Canvas.RIGHT;
        host.waitFor("x " + targetX, new GameHost.Check() {
            public boolean met() {
                // Compared with >= and <= because a held key can carry the player past the exact
                // target before a poll sees it.
                return right ? host.game.playerX >= targetX : host.game.playerX <= targetX;
            }
        });
        host.release(action);
    }

    /** Plays the shared layout: the lower floor, the ladder, the upper floor and the exit. */
    static void playLevel(final GameHost host) throws InterruptedException {
        final GandalfGame game = host.game;
        walkTo(host, Canvas.RIGHT, 118);
        host.hold(Canvas.UP);
        host.waitFor("the top of the ladder", new GameHost.Check() {
            public boolean met() {
                // Turning right is tried only once y is 120 and playerState is 1 together.
                return game.playerY == 120 && game.playerState == 1;
            }
        });
        host.release(Canvas.UP);
        host.hold(Canvas.RIGHT);
        host.waitFor("the exit", new GameHost.Check() {
            public boolean met() {
                // Any state other than 0 ends the walk, whether from the exit or a death, so
                // callers wait for the state they expect.
                return game.gameState != 0;
            }
        });
        host.release(Canvas.RIGHT);
    }

    @Test
    public void levelIsColouredAndItsExitLeadsToTheNextIntro() throws Exception {
        final GameHost host = GameHost.start(true);
        host.newGame();
        final GandalfGame game = host.game;
        assertEquals(9, game.coins);
        int score = game.score;

        walkTo(host, Canvas.RIGHT, 118);
        // Coins fall from 9 to 3, one for each of the six lower tiles passed on the way to x 118.
        assertEquals("six lower tiles coloured", 3, game.coins);
        assertEquals(7, game.tileMap[5][22]);
        assertEquals("the +200 bonus on the way is taken", 0, game.tileMap[12][21]);
        // The bound counts 6 for the tiles and 200 for the bonus; >= leaves room for other points.
        assertTrue(game.score >= score + 6 + 200);

        host.hold(Canvas.RIGHT);
        // Right is held for half a second against the wall, after which x must still be 120.
        Thread.sleep(500);
        host.release(Canvas.RIGHT);
        assertEquals("the wall stops the player", 120, game.playerX);

        playLevel(host);
        // By the end of the route all nine tiles are coloured.
        assertEquals(0, game.coins);
        host.waitForState(22);
        assertEquals(1, game.currentLevel);
        // loadGame()[0] is the saved level, already 1 once the exit has been taken.
        assertEquals("the position is saved", 1, game.loadGame()[0]);
    }

    @Test
    public void scoreBannerPauseAndHelpDuringPlay() throws Exception {
        final GameHost host = GameHost.start(true);
        host.newGame();
        GandalfGame game = host.game;

        host.command(game.scoreCommand);
        // bannerTime is above 0 right after scoreCommand and below 0 once the banner is gone.
        assertTrue("the score banner is up", game.bannerTime > 0);
        host.waitFor("the banner to time out", new GameHost.Check() {
            public boolean met() {
                return host.game.bannerTime < 0;
            }
        });

        host.key(Canvas.KEY_POUND);
        host.waitForState(27);
        host.key(Canvas.KEY_POUND);
        host.waitForState(0);

        host.key(Canvas.KEY_STAR);
        host.waitForForm("Napoveda");
        host.command(game.okCommand);
        host.waitForScreen(GandalfGame.class, 0);
    }

    @Test
    public void continueResumesTheRunningGame() throws Exception {
        GameHost host = GameHost.start(true);
        host.newGame();
        GandalfGame game = host.game;
        walkTo(host, Canvas.RIGHT, 60);
        int x = game.playerX;

        host.command(game.menuCommand);
        host.waitForScreen(List.class, 14);
        assertEquals("Pokracovat", ((List) host.current()).getString(0));
        host.menu("Pokracovat");
        host.waitForScreen(GandalfGame.class, 0);
        assertEquals(x, game.playerX);
        // Unchanged x and a clear firePressed show that the game resumed where it was, instead of
        // restarting the level.
        assertFalse(game.firePressed);
    }
}
