/*
 * Checks the rules behind play by calling GarfieldHouseCanvas methods directly while the game is
 * paused, so that only the test moves things. paused starts a new game through PlayTest, pauses it
 * and empties all four sprite slots, so no creature interferes and a spawned one is expected in
 * slot 0. Positions are pixels at 16 a cell, mapGrid is indexed column then row over 12 by 12
 * cells, and the player's y sits 4 pixels above its cell's top. Rooms form a 3 by 3 grid, room % 3
 * being the column and room / 3 the row, and this decides which doors a room has.
 */
package cz.obleren.midp.ghouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The rules the jobs rest on, worked through the canvas's own methods while play is paused. */
public class RulesTest {
    static GameHost paused() throws Exception {
        GameHost host = PlayTest.play();
        PlayTest.pause(host);
        for (int i = 0; i < 4; i++) {
            host.game.spriteTypes[i] = 0;
        }
        return host;
    }

    @Test
    public void everyHouseBuiltFromTheTemplatesIsPlayable() throws Exception {
        GarfieldHouseCanvas game = paused().game;
        // Each of 20 passes sets needsLevelInit, calls loadLevelData and starts all nine rooms, so
        // every house built must pass, and exactly one room of each house must report hasExit.
        for (int house = 0; house < 20; house++) {
            game.needsLevelInit = true;
            game.loadLevelData();
            int fridges = 0;
            for (int room = 0; room < 9; room++) {
                assertTrue("room " + room + " has items", game.objectCounts[room] > 0);
                game.startLevel((byte) room);
                for (int i = 0; i < 12; i++) {
                    assertTrue("walls round the edge", game.mapGrid[i][0] != 0 && game.mapGrid[i][11] != 0);
                    assertTrue("walls round the edge", game.mapGrid[0][i] != 0 && game.mapGrid[11][i] != 0);
                }
                assertEquals("the start cell is free", 0, game.mapGrid[1][1]);
                // Room 4, the centre, has all four doors; room 0 has only the right and down
                // doors, and room 8 only the left and up ones.
                assertEquals("a left door unless on the left edge", room % 3 != 0, game.mapGrid[0][1] == 32);
                assertEquals("a right door unless on the right edge", room % 3 != 2, game.mapGrid[11][1] == 33);
                assertEquals("an up door unless on the top edge", room / 3 != 0, game.mapGrid[3][0] == 34);
                assertEquals("a down door unless on the bottom edge", room / 3 != 2, game.mapGrid[6][11] == 35);
                fridges += game.hasExit ? 1 : 0;
            }
            assertEquals("one fridge a house", 1, fridges);
        }
    }

    /** Takes item 0 of the room, leaves it to the right, then steps on the arrow and off again. */
    static int arrowAfterVisit(GarfieldHouseCanvas game, int kind) {
        // The item's pixel position comes from its cell: boxCols 3 and boxRows 2 give x 48 and y
        // 32.
        int x = game.boxCols[0] * 16;
        int y = game.boxRows[0] * 16;
        game.boxKinds[0] = (byte) kind;
        game.collectPickups(x, y);
        // Taking the item at its cell and then stepping one cell right with turnDirection 2 leaves
        // it on its old cell as tile 47.
        game.turnDirection = 2;
        game.collectPickups(x + 16, y);
        assertEquals("left to the right", 47, game.mapGrid[x / 16][y / 16]);
        game.updatePlayerCollisions();
        assertEquals("a new arrow keeps its facing", 2, game.boxFacings[0]);
        // The checks pass y - 4, the player's y on that cell; with facing 2, checkBoxAt answers
        // true for direction 1 and false for 2.
        assertTrue("standing on it allows only its way", game.checkBoxAt(x, y - 4, 1));
        assertFalse(game.checkBoxAt(x, y - 4, 2));
        // Moving off to the right in direction 2 and updating again lets the arrow turn by its
        // kind, and the new facing is returned.
        game.checkBoxAt(x + 16, y - 4, 2);
        game.updatePlayerCollisions();
        return game.boxFacings[0];
    }

    @Test
    public void itemsTurnIntoArrowsThatTurnByTheirKind() throws Exception {
        GarfieldHouseCanvas game = paused().game;
        // startLevel resets room 4 before each kind, because the previous visit left item 0 as an
        // arrow.
        game.startLevel((byte) 4);
        // From facing 2, kind 64 keeps 2, kind 65 gives 1, and the first 66 gives 3 or 4; once
        // randomTurnUsed is set, 66 gives 1 like 65.
        assertEquals("64 keeps its facing", 2, arrowAfterVisit(game, 64));
        game.startLevel((byte) 4);
        assertEquals("65 reverses", 1, arrowAfterVisit(game, 65));
        game.startLevel((byte) 4);
        int facing = arrowAfterVisit(game, 66);
        assertTrue("the first 66 turns a quarter", facing == 3 || facing == 4);
        game.startLevel((byte) 4);
        game.randomTurnUsed = true;
        assertEquals("later 66s reverse", 1, arrowAfterVisit(game, 66));
    }

    /** Puts an item of that type under the player and takes it. */
    static void take(GarfieldHouseCanvas game, int type) {
        game.startLevel((byte) 4);
        game.boxTypes[0] = (byte) type;
        // currentTime is set from the wall clock, the clock the creature test also uses for
        // boostUntil, and a taken item's type becomes 79.
        game.currentTime = System.currentTimeMillis();
        game.collectPickups(game.boxCols[0] * 16, game.boxRows[0] * 16);
        assertEquals("taken", 79, game.boxTypes[0]);
    }

    @Test
    public void takingAnItemScoresAndActsByItsType() throws Exception {
        GarfieldHouseCanvas game = paused().game;
        game.score = 0;
        game.lives = 3;
        take(game, 75);
        // Running total: 75 gives 5, 72 gives 5 and a life, 76 gives 5 and sets boostUntil, 78
        // gives nothing, so the score goes 5, 10, 15, 15.
        assertEquals(5, game.score);
        take(game, 72);
        assertEquals("72 adds a life", 4, game.lives);
        assertEquals(10, game.score);
        game.boostUntil = -1;
        take(game, 76);
        assertTrue("76 makes the player unhurt", game.boostUntil != -1);
        take(game, 78);
        assertEquals("78 is worth nothing", 15, game.score);
    }

    @Test
    public void openDoorsLeadToTheNeighbouringRooms() throws Exception {
        GarfieldHouseCanvas game = paused().game;
        // Each row is a door cell and the room it leads to from room 4: left (0, 1) to 3, right
        // (11, 1) to 5, up (3, 0) to 1 and down (6, 11) to 7, that is 1 across and 3 down the
        // grid.
        int[][] doors = {{0, 1, 3}, {11, 1, 5}, {3, 0, 1}, {6, 11, 7}};
        for (int[] door : doors) {
            game.startLevel((byte) 4);
            game.playerX = door[0] * 16;
            // row * 16 - 4 is the player's y on that row; for row 1 it is 12.
            game.playerY = door[1] * 16 - 4;
            game.updatePlayerCollisions();
            assertEquals("closed doors lead nowhere", 4, game.playerIndex);
            // A door only moves the player after openDoors and gameMode 1; then playerIndex
            // changes, gameMode becomes 2 and room 4 is marked cleared.
            game.openDoors();
            game.gameMode = 1;
            game.updatePlayerCollisions();
            assertEquals(door[2], game.playerIndex);
            assertEquals(2, game.gameMode);
            assertTrue("the room left counts as cleared", game.roomCleared[4]);
            // roomCleared[4] is reset so that each door starts from the same state.
            game.roomCleared[4] = false;
        }
    }

    @Test
    public void aCreatureCostsALifeAndFiftyPointsUnlessImmune() throws Exception {
        GarfieldHouseCanvas game = paused().game;
        game.lives = 3;
        game.score = 100;
        game.spawnSpriteOfType((byte) 2);
        game.spriteX[0] = game.playerX;
        game.spriteY[0] = game.playerY + 4;
        // A boostUntil equal to the current time still protects the player while -1 does not; then
        // one life and 50 points are lost, 3 to 2 and 100 to 50, and the creature's slot is
        // emptied.
        game.boostUntil = System.currentTimeMillis();
        game.updatePlayerCollisions();
        assertEquals("immune after item 76", 3, game.lives);
        game.boostUntil = -1;
        game.updatePlayerCollisions();
        assertEquals(2, game.lives);
        assertEquals(50, game.score);
        assertEquals("the creature is gone", 0, game.spriteTypes[0]);
    }

    @Test
    public void aTallCreatureStandsOnItsCellAndWaitsWhenBoxedIn() throws Exception {
        final GameHost host = paused();
        final GarfieldHouseCanvas game = host.game;
        // Resource 7 is loaded into springSheet and type8Alive is cleared before type 8 is
        // spawned, which must then succeed in slot 0.
        byte[] sheet = game.readResource(7);
        game.springSheet = Image.createImage(sheet, 0, sheet.length);
        game.type8Alive = false;
        assertTrue(game.spawnSpriteOfType((byte) 8));
        assertEquals(8, game.spriteTypes[0]);
        // A tall sprite is placed by its feet: spriteY + spriteHeight must be a cell's bottom
        // edge, and the cell just above the feet must be free. For a height of 24 on row 10,
        // spriteY is 152 and the feet are at 176, which is 11 * 16.
        int feet = game.spriteY[0] + game.spriteHeight[0];
        assertEquals("the feet on the bottom edge of a cell", 0, feet % 16);
        assertEquals("on a free cell", 0, game.mapGrid[game.spriteX[0] / 16][feet / 16 - 1]);

        int col = 10;
        int row = 10;
        game.spriteX[0] = col * 16;
        game.spriteY[0] = row * 16 + 16 - game.spriteHeight[0];
        // Cell (10, 10) is free, with tile 36 to its left and above it; column 11 and row 11 are
        // edge cells, which the house test requires to be non-zero, so every side is closed.
        game.mapGrid[col][row] = 0;
        game.mapGrid[col - 1][row] = 36;
        game.mapGrid[col][row - 1] = 36;
        // Enough lives that touching the player cannot end the game while play runs; after more
        // than 10 ticks spriteX must be unchanged.
        game.lives = 50;
        host.key(Canvas.KEY_POUND);
        host.waitForState(0);
        final int ticks = game.levelTicks;
        host.waitFor("play to go on", new GameHost.Check() {
            public boolean met() {
                return game.levelTicks > ticks + 10;
            }
        });
        assertEquals("it cannot move", col * 16, game.spriteX[0]);
    }

    @Test
    public void saveAndSettingsRecordsRoundTrip() throws Exception {
        GarfieldHouseCanvas game = paused().game;
        game.lives = 2;
        game.score = 70000;
        game.playerIndex = 5;
        game.roomCleared[8] = true;
        game.saveGame();
        // The save is record 1 of the store GarfHouseSave, 25 bytes: lives in byte 0, score in
        // bytes 1 to 3 low byte first, playerIndex in byte 5 and roomCleared[8] in byte 15. 70000
        // is 0x011170, so bytes 1 to 3 hold 0x70, 0x11 and 0x01.
        byte[] record = RecordStore.openRecordStore("GarfHouseSave", false).getRecord(1);
        assertEquals(25, record.length);
        assertEquals(2, record[0]);
        assertEquals(70000, (record[1] & 255) | (record[2] & 255) << 8 | (record[3] & 255) << 16);
        assertEquals(5, record[5]);
        assertEquals(1, record[15]);

        game.vibraOn = false;
        game.playSeconds = 321;
        game.nickname = "JOE";
        game.playerId = 77;
        game.savePreferences();
        // Every field is changed from what was saved, so the asserts below only pass if
        // loadPreferences and loadGame read the records back.
        game.vibraOn = true;
        game.playSeconds = 0;
        game.nickname = null;
        game.playerId = -1;
        game.lives = 0;
        game.roomCleared[8] = false;
        game.loadPreferences();
        game.loadGame();
        assertFalse(game.vibraOn);
        assertEquals(321, game.playSeconds);
        assertEquals("JOE", game.nickname);
        assertEquals(77, game.playerId);
        assertEquals(2, game.lives);
        assertEquals(70000, game.score);
        assertTrue(game.roomCleared[8]);
    }
}
