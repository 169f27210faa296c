/*
 * Plays a new game from room 4 through GameHost and checks what the running game does with rooms,
 * doors, pausing, the in-game menu, lives, the fridge and a pause sent by the platform. play
 * starts a fresh host and a new game, and pause presses the pound key and waits for state 45. To
 * reach a situation quickly, tests write GarfieldHouseCanvas fields such as lives, score,
 * roomCleared and the sprite arrays, mostly while paused, and then press pound again so the game
 * acts on them. Doors follow the layout RulesTest checks: the rooms form a 3 by 3 grid, so the
 * down door of room 4 leads to room 7.
 */
package cz.obleren.midp.ghouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The jobs of a running game: rooms, doors, pause, the in-game menu, lives and the fridge. */
public class PlayTest {
    static GameHost play() throws Exception {
        GameHost host = GameHost.start(true);
        host.toMenu();
        host.newGame();
        return host;
    }

    static void pause(GameHost host) throws InterruptedException {
        host.key(Canvas.KEY_POUND);
        host.waitForState(45);
    }

    @Test
    public void aRoomIsClearedAndItsDoorLeadsOnAndSaves() throws Exception {
        final GameHost host = play();
        final GarfieldHouseCanvas game = host.game;
        // A new game starts in room 4 with the player in column 1, x 16 at 16 pixels a cell.
        assertEquals(4, game.playerIndex);
        assertEquals(16, game.playerX);
        // Plenty of lives, so that creatures met while clearing the room and walking to the door
        // cannot end the game.
        game.lives = 50;
        host.clearRoom();
        assertEquals("the doors are open", 1, game.gameMode);
        assertTrue("the screen flashes red", game.flashCount > 0 || !game.flashToggle);
        for (int i = 0; i < game.objectCount; i++) {
            // boxTargetCols and boxTargetRows give each item's cell, and mapGrid is indexed column
            // first.
            int arrow = game.mapGrid[game.boxTargetCols[i]][game.boxTargetRows[i]];
            assertTrue("every item is an arrow", arrow >= 46 && arrow <= 49);
        }
        // Cell (6, 11) is the down door; passing it shows a state 15 page whose first line begins
        // with Lives: and also saves the game.
        host.goTo(6, 11);
        host.waitForState(15);
        assertTrue(game.pageLines[0].startsWith("Lives: "));
        assertEquals("through the down door", 7, game.playerIndex);
        assertTrue("the game is saved", game.hasSave);
        host.press(Canvas.FIRE);
        // The next room may show a state 26 page first or start play at once in state 0, so either
        // ends the wait.
        host.waitFor("the next room", new GameHost.Check() {
            public boolean met() {
                return game.screenState == 26 || game.screenState == 0;
            }
        });
        // The player enters the new room at x 16 again, and levelNumber counts it as the second
        // room.
        assertEquals(16, game.playerX);
        assertEquals(2, game.levelNumber);
    }

    @Test
    public void poundPausesAndFireOrPoundResumes() throws Exception {
        GameHost host = play();
        pause(host);
        // Both FIRE and a second pound key leave the pause for play in state 0.
        host.press(Canvas.FIRE);
        host.waitForState(0);
        pause(host);
        host.key(Canvas.KEY_POUND);
        host.waitForState(0);
    }

    @Test
    public void softKeyMenuContinuesOrRestartsTheRoom() throws Exception {
        GameHost host = play();
        GarfieldHouseCanvas game = host.game;
        // The walk takes the player from x 16 to 48, two cells to the right, so Continue can be
        // seen to keep the position.
        host.walk(Canvas.RIGHT, 3, 1);
        // Key code -6 opens the in-game menu, which puts Continue and Restart ahead of the main
        // menu's entries and has no Web score.
        host.key(-6);
        host.waitForScreen(List.class, 5);
        assertEquals("Continue,Restart,New game,Settings,Instructions,About,Exit", host.entries());
        host.menu("Continue");
        host.waitForState(0);
        assertEquals(48, game.playerX);

        // This time the menu is opened with -7; Restart puts the player back at x 16 and takes one
        // of the three lives a new game starts with.
        host.key(-7);
        host.menu("Restart");
        host.waitForState(0);
        assertEquals("a restart costs a life", 2, game.lives);
        assertEquals(16, game.playerX);
    }

    @Test
    public void continueAfterARestartLoadsTheSave() throws Exception {
        GameHost host = play();
        // The fields are set while play is paused, so play cannot change them before saveGame
        // writes them.
        pause(host);
        host.game.score = 345;
        host.game.lives = 2;
        host.game.roomCleared[1] = true;
        host.game.saveGame();

        final GameHost restarted = GameHost.start(false);
        restarted.toMenu();
        restarted.menu("Continue");
        // Continue may show a state 26 page first, so the check presses FIRE until play in state 0
        // begins.
        restarted.waitFor("play", new GameHost.Check() {
            public boolean met() {
                if (restarted.game.screenState == 26) {
                    restarted.press(Canvas.FIRE);
                }
                return restarted.game.screenState == 0;
            }
        });
        // Score, lives, room 4 and the cleared room 1 must all come back from the save.
        assertEquals(345, restarted.game.score);
        assertEquals(2, restarted.game.lives);
        assertEquals(4, restarted.game.playerIndex);
        assertTrue(restarted.game.roomCleared[1]);
    }

    @Test
    public void losingTheLastLifeShowsTheScoreAndTheMenu() throws Exception {
        final GameHost host = play();
        final GarfieldHouseCanvas game = host.game;
        pause(host);
        // All four sprite slots are emptied because the lines below expect the spawned creature in
        // slot 0.
        for (int i = 0; i < 4; i++) {
            game.spriteTypes[i] = 0;
        }
        game.lives = 0;
        game.score = 120;
        game.spawnSpriteOfType((byte) 1);
        game.spriteX[0] = game.playerX;
        // The creature's y is the player's y plus 4, the same offset the target cell uses:
        // (playerY + 4) / 16 is the player's row.
        game.spriteY[0] = game.playerY + 4;
        game.spriteTargetX[0] = (byte) (game.playerX / 16);
        game.spriteTargetY[0] = (byte) ((game.playerY + 4) / 16);
        // With no lives left the hit ends the game: 120 points less 50 for the creature gives
        // Score: 70.
        host.key(Canvas.KEY_POUND);
        host.waitForState(15);
        assertEquals("Score: 70", game.pageLines[0]);
        host.press(Canvas.FIRE);
        host.toMenu();
        // After a lost game the menu has Web score but no Continue, unlike the fresh menu in
        // MenuTest.
        assertEquals("New game,Settings,Web score,Instructions,About,Exit", host.entries());
    }

    @Test
    public void theFridgeOpensWhenEveryRoomIsClearedAndWins() throws Exception {
        final GameHost host = play();
        final GarfieldHouseCanvas game = host.game;
        game.lives = 50;
        pause(host);
        // Rooms 1 to 8 are marked cleared and the player is put in room 0 with gameMode 2, the
        // mode the door tests see after a door is passed.
        for (int room = 1; room < 9; room++) {
            game.roomCleared[room] = true;
        }
        game.playerIndex = 0;
        game.gameMode = 2;
        host.key(Canvas.KEY_POUND);
        host.waitForState(15);
        host.press(Canvas.FIRE);
        host.waitFor("room 0", new GameHost.Check() {
            public boolean met() {
                if (game.screenState == 26) {
                    host.press(Canvas.FIRE);
                }
                return game.screenState == 0;
            }
        });
        // Room 0 holds the fridge, seen as hasExit; clearing it sets gameMode 4 rather than the 1
        // that opens doors.
        assertTrue(game.hasExit);
        host.clearRoom();
        assertEquals("the fridge is open", 4, game.gameMode);
        host.goTo(game.exitX, game.exitY);
        host.waitForState(15);
        // Reaching exitX, exitY wins: the score then passes one million, and FIRE leads on to the
        // nickname form of Web score.
        assertTrue(game.score >= 1000000);
        assertEquals("Score: " + game.score, game.pageLines[0]);
        host.press(Canvas.FIRE);
        host.waitForScreen(Form.class, 40);
        assertEquals("Player's nickname", ((Form) host.current()).getTitle());
    }

    @Test
    public void aPauseByThePlatformResumesOnThePauseScreen() throws Exception {
        GameHost host = play();
        // pauseApp and startApp are called the way the platform would call them; the game must
        // come back paused in state 45 and wait for FIRE.
        MIDletBridge.getMIDletAccess(host.midlet).pauseApp();
        MIDletBridge.getMIDletAccess(host.midlet).startApp();
        host.waitForState(45);
        host.press(Canvas.FIRE);
        host.waitForState(0);
    }
}
