/*
 * Drives GameMIDlet in MicroEmulator's headless host. start launches or re-initialises the MIDlet
 * and waits only for the GarfieldHouseCanvas. toMenu then presses FIRE through the intro pictures
 * until the menu list is up in screenState 5. Play uses a 12 by 12 grid of 16-pixel cells, where
 * the player's cell is playerX / 16 and (playerY + 4) / 16. goTo plans a breadth-first path over
 * the cells that open allows and walks it one cell at a time with walk. clearRoom keeps picking
 * the nearest item until play leaves screenState 0 or gameMode 0. Every wait polls each 10 ms for
 * up to 20 s.
 */
package cz.obleren.midp.ghouse;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.util.MemoryRecordStoreManager;

/** Starts GameMIDlet in MicroEmulator's headless host and works its canvas as a user would. */
class GameHost {
    /**
     * Set by the first start, so later starts call initMIDlet on the emulator already running
     * instead of running Headless.main again.
     */
    private static boolean hostStarted;

    GameMIDlet midlet;
    GarfieldHouseCanvas game;

    /** Starts the MIDlet and waits for its menu; with clean set, the record stores are emptied first. */
    static GameHost start(boolean clean) throws Exception {
        // Stores are wiped through the running emulator, so only after an emulator has been
        // started.
        if (clean && hostStarted) {
            ((MemoryRecordStoreManager) ((Common) MIDletBridge.getMicroEmulator()).getRecordStoreManager()).deleteStores();
        }
        if (!hostStarted) {
            hostStarted = true;
            Headless.main(new String[] {"--appclassloader", "system", GameMIDlet.class.getName()});
        } else {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        final GameHost host = new GameHost();
        host.midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        host.waitFor("the canvas", new Check() {
            public boolean met() {
                // host is final so this Check can read current; unlike start for Gandalf, no state
                // is awaited here.
                return host.current() instanceof GarfieldHouseCanvas;
            }
        });
        host.game = (GarfieldHouseCanvas) host.current();
        return host;
    }

    interface Check {
        boolean met();
    }

    void waitFor(String what, Check check) throws InterruptedException {
        // The deadline is 20 s; the failure reports screenState, the player's pixel position,
        // playerIndex and gameMode.
        long end = System.currentTimeMillis() + 20000;
        while (!check.met()) {
            assertTrue("timed out waiting for " + what + (game == null ? "" : ", state " + game.screenState + " at " + game.playerX + ","
                    + game.playerY + " room " + game.playerIndex + " mode " + game.gameMode), System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    void waitForState(final int state) throws InterruptedException {
        waitFor("state " + state, new Check() {
            public boolean met() {
                return game.screenState == state;
            }
        });
    }

    Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Waits until the given screen is current and the game thread is in state. */
    void waitForScreen(final Class<?> type, int state) throws InterruptedException {
        waitFor(type.getName(), new Check() {
            public boolean met() {
                return type.isInstance(current());
            }
        });
        waitForState(state);
    }

    void press(int gameAction) {
        key(game.getKeyCode(gameAction));
    }

    void key(int keyCode) {
        game.keyPressed(keyCode);
        game.keyReleased(keyCode);
    }

    void command(Command command) {
        game.commandAction(command, current());
    }

    /** Dismisses the intro pictures with FIRE until the menu list is up. */
    void toMenu() throws InterruptedException {
        waitFor("the menu", new Check() {
            public boolean met() {
                // Done only once a list is current and the game thread is in 5.
                if (current() instanceof List && game.screenState == 5) {
                    return true;
                }
                // FIRE is sent only while the canvas is shown in state 7, at most once per poll,
                // until the menu appears.
                if (game.screenState == 7 && current() == game) {
                    press(Canvas.FIRE);
                }
                return false;
            }
        });
    }

    /** The entries of the menu list on screen, or an empty text while no list is shown. */
    String entries() {
        // Returns empty text when no list is shown, so menu can build its failure message whatever
        // screen is up.
        if (!(current() instanceof List)) {
            return "";
        }
        List list = (List) current();
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < list.size(); i++) {
            text.append(i > 0 ? "," : "").append(list.getString(i));
        }
        return text.toString();
    }

    /** Picks the menu entry with that text, as the host does for an implicit list. */
    void menu(String entry) throws InterruptedException {
        waitForScreen(List.class, 5);
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(entry)) {
                list.setSelectedIndex(i, true);
                game.commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
        throw new AssertionError("no menu entry " + entry + " in " + entries());
    }

    /** Holds a direction until the player stands on the cell (col, row) or is stopped. */
    void walk(int gameAction, final int col, final int row) throws InterruptedException {
        // The key stays down until arrival, and any screenState other than 0 also ends the wait,
        // so a door or death does not run into a timeout.
        game.keyPressed(game.getKeyCode(gameAction));
        waitFor("cell " + col + "," + row, new Check() {
            public boolean met() {
                // Cell (col, row) means x col * 16 and y row * 16 - 4; for example, cell (3,5) is
                // x 48, y 76.
                return game.screenState != 0 || game.playerX == col * 16 && game.playerY + 4 == row * 16;
            }
        });
        game.keyReleased(game.getKeyCode(gameAction));
        // After release, this waits for moving to clear, so the next step starts from a whole
        // cell.
        waitFor("the step to end", new Check() {
            public boolean met() {
                return !game.moving || game.screenState != 0;
            }
        });
    }

    /** From the menu, a new game through its loading and creature intro, into play. */
    void newGame() throws InterruptedException {
        menu("New game");
        waitForState(26);
        press(Canvas.FIRE);
        waitFor("the first pass of play", new Check() {
            public boolean met() {
                return game.screenState == 0 && !game.levelSetup;
            }
        });
    }

    /** Whether the player may walk onto the cell: floor, items, and the goal itself. */
    boolean open(int col, int row, int goalCol, int goalRow) {
        // Anything outside 0 to 11 in either direction is closed, which also catches steps off the
        // grid's edge.
        if (col < 0 || row < 0 || col > 11 || row > 11) {
            return false;
        }
        int code = game.mapGrid[col][row];
        // Code 0 is floor and codes above 49 are items. The goal is open whatever its code, so a
        // cell that is otherwise blocked can still be the target.
        return code == 0 || code > 49 || col == goalCol && row == goalRow;
    }

    /** Walks the shortest way over floor and items to the cell, around walls and arrows. */
    void goTo(int goalCol, int goalRow) throws InterruptedException {
        // Planning waits until no box of type 79 lies outside the player's own cell, so the map
        // read below is taken after that change.
        waitFor("left items to become arrows", new Check() {
            public boolean met() {
                for (int i = 0; i < game.objectCount; i++) {
                    if (game.boxTypes[i] == 79 && (game.boxCols[i] * 16 != game.playerX || game.boxRows[i] * 16 != game.playerY + 4)) {
                        return false;
                    }
                }
                return true;
            }
        });
        // Cells are numbered col + row * 12, 144 in all. from holds each reached cell's
        // predecessor, or -1 while unreached, and start points to itself.
        int[] from = new int[144];
        java.util.Arrays.fill(from, -1);
        // For example, x 32, y 60 gives cell 2 + 4 * 12 = 50.
        int start = game.playerX / 16 + (game.playerY + 4) / 16 * 12;
        int goal = goalCol + goalRow * 12;
        java.util.LinkedList<Integer> queue = new java.util.LinkedList<Integer>();
        queue.add(start);
        from[start] = start;
        int[][] steps = {{-1, 0}, {1, 0}, {0, -1}, {0, 1}};
        // Breadth-first order reaches the goal in the fewest steps, and the search stops as soon
        // as the goal has a predecessor.
        while (!queue.isEmpty() && from[goal] == -1) {
            int cell = queue.removeFirst();
            for (int[] step : steps) {
                // A step off the edge gives col -1 or 12, or row -1 or 12, which open rejects
                // before the index is used.
                int col = cell % 12 + step[0];
                int row = cell / 12 + step[1];
                if (open(col, row, goalCol, goalRow) && from[col + row * 12] == -1) {
                    from[col + row * 12] = cell;
                    queue.add(col + row * 12);
                }
            }
        }
        // Fails when the goal was never reached, for example when it is enclosed by walls.
        assertTrue("no way to " + goalCol + "," + goalRow, from[goal] != -1);
        java.util.LinkedList<Integer> path = new java.util.LinkedList<Integer>();
        // Walks predecessors back from goal to start, adding each cell at the front, so path runs
        // start to goal without start itself.
        for (int cell = goal; cell != start; cell = from[cell]) {
            path.addFirst(cell);
        }
        int at = start;
        for (int cell : path) {
            // Neighbours in a row differ by 1 and rows differ by 12, so any other smaller number
            // is the cell above; for example, from 50, cell 38 means UP and 62 means DOWN.
            int action = cell == at - 1 ? Canvas.LEFT : cell == at + 1 ? Canvas.RIGHT : cell < at ? Canvas.UP : Canvas.DOWN;
            walk(action, cell % 12, cell / 12);
            // A change of screenState mid-path, such as a door or a death, drops the rest of the
            // path.
            if (game.screenState != 0) {
                return;
            }
            at = cell;
        }
    }

    /** Takes and leaves every item of the room, nearest first, until the doors open. */
    void clearRoom() throws InterruptedException {
        while (game.screenState == 0 && game.gameMode == 0) {
            int best = -1;
            int bestDistance = 1000;
            for (int i = 0; i < game.objectCount; i++) {
                int distance = Math.abs(game.boxCols[i] * 16 - game.playerX) + Math.abs(game.boxRows[i] * 16 - game.playerY - 4);
                boolean taken = game.boxTypes[i] == 79;
                // Empty slots (type 0) are skipped. A taken item (79) counts only at distance 0,
                // under the player, so the player steps off it and the nearest untaken item wins
                // otherwise.
                if (game.boxTypes[i] != 0 && (distance == 0 || !taken) && distance < bestDistance) {
                    best = i;
                    bestDistance = distance;
                }
            }
            if (best == -1) {
                // With nothing to take, this waits for the game to leave play or change mode.
                Thread.sleep(50);
            } else if (bestDistance == 0) {
                int col = game.boxCols[best];
                int row = game.boxRows[best];
                // Tries the open neighbour to the right, then left, then below, and goes above
                // without a check. Goal -1,-1 lets only floor and items count as open.
                if (open(col + 1, row, -1, -1)) {
                    goTo(col + 1, row);
                } else if (open(col - 1, row, -1, -1)) {
                    goTo(col - 1, row);
                } else if (open(col, row + 1, -1, -1)) {
                    goTo(col, row + 1);
                } else {
                    goTo(col, row - 1);
                }
            } else {
                goTo(game.boxCols[best], game.boxRows[best]);
            }
        }
    }
}
