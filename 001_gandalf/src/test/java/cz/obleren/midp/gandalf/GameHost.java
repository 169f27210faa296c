/*
 * Drives GandalfMIDlet inside MicroEmulator's headless host for the tests. start launches the
 * emulator on its first call in the JVM and re-initialises the MIDlet on later calls, then waits
 * until the GandalfGame canvas is current and its gameState is 11. Every wait goes through
 * waitFor, which polls a Check every 10 ms. The key and command helpers call keyPressed,
 * keyReleased and commandAction on the canvas from the test thread while the game thread moves
 * gameState on, so tests act and then wait for the state they expect.
 */
package cz.obleren.midp.gandalf;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.util.MemoryRecordStoreManager;

/** Starts GandalfMIDlet in MicroEmulator's headless host and works its canvas as a user would. */
class GameHost {
    /**
     * Set by the first start, so later starts call initMIDlet on the emulator already running
     * instead of running Headless.main again.
     */
    private static boolean hostStarted;

    GandalfMIDlet midlet;
    GandalfGame game;

    /** Starts the MIDlet; with clean set, the record stores are emptied first. */
    static GameHost start(boolean clean) throws Exception {
        // The record store manager is reached through the running emulator, so stores are wiped
        // only once an emulator has been started; the first start skips this even when clean is
        // set.
        if (clean && hostStarted) {
            ((MemoryRecordStoreManager) ((Common) MIDletBridge.getMicroEmulator()).getRecordStoreManager()).deleteStores();
        }
        if (!hostStarted) {
            hostStarted = true;
            Headless.main(new String[] {"--appclassloader", "system", GandalfMIDlet.class.getName()});
        } else {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        GameHost host = new GameHost();
        host.midlet = (GandalfMIDlet) MIDletBridge.getCurrentMIDlet();
        // The check reads the current MIDlet afresh on each poll; game is still null here, so a
        // timeout message carries no state.
        host.waitFor("the canvas", new Check() {
            public boolean met() {
                return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GandalfGame;
            }
        });
        host.game = (GandalfGame) Display.getDisplay(host.midlet).getCurrent();
        // 11 is the state in which menu presses FIRE to open the menu, so a host returned from
        // start is ready for menu calls.
        host.waitForState(11);
        return host;
    }

    interface Check {
        boolean met();
    }

    void waitFor(String what, Check check) throws InterruptedException {
        // The deadline is 15 s; on timeout the assertion fails and reports gameState, the player's
        // position, playerState and playerAnimation, which shows where the game stopped.
        long end = System.currentTimeMillis() + 15000;
        while (!check.met()) {
            assertTrue("timed out waiting for " + what + ", state " + (game == null ? "" : game.gameState + " at " + game.playerX + "," + game.playerY + " level " + game.playerState + " sprite " + game.playerAnimation),
                    System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    void waitForState(final int state) throws InterruptedException {
        waitFor("state " + state, new Check() {
            public boolean met() {
                return game.gameState == state;
            }
        });
    }

    Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Waits until the given screen is current and the game thread has moved on to state. */
    void waitForScreen(final Class<?> type, int state) throws InterruptedException {
        waitFor(type.getName(), new Check() {
            public boolean met() {
                return type.isInstance(current());
            }
        });
        waitForState(state);
    }

    /** Waits until a form with that title is current and the game thread waits in state 10. */
    void waitForForm(final String title) throws InterruptedException {
        waitFor("the form " + title, new Check() {
            public boolean met() {
                return current() instanceof Form && title.equals(((Form) current()).getTitle()) && game.gameState == 10;
            }
        });
    }

    void press(int gameAction) {
        // getKeyCode maps the game action to this canvas's key code, so the tests do not depend on
        // the emulated keypad layout.
        int code = game.getKeyCode(gameAction);
        game.keyPressed(code);
        game.keyReleased(code);
    }

    /**
     * hold and release split a press so the key stays down while the game thread runs, for example
     * until a position is reached.
     */
    void hold(int gameAction) {
        game.keyPressed(game.getKeyCode(gameAction));
    }

    void release(int gameAction) {
        game.keyReleased(game.getKeyCode(gameAction));
    }

    void key(int keyCode) {
        game.keyPressed(keyCode);
        game.keyReleased(keyCode);
    }

    void command(Command command) {
        // Passes the screen now shown as the displayable, the way the host delivers a command for
        // that screen.
        game.commandAction(command, current());
    }

    /** Opens the menu from the title with FIRE and picks the entry with that text. */
    void menu(String entry) throws InterruptedException {
        // FIRE is sent only from state 11. From any other state, for example after menuCommand,
        // the list must already be on its way, and waitForScreen then waits for it in state 14.
        if (game.gameState == 11) {
            press(Canvas.FIRE);
        }
        waitForScreen(List.class, 14);
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(entry)) {
                // Selecting first means the SELECT_COMMAND sent next finds entry as the list's
                // selected index.
                list.setSelectedIndex(i, true);
                game.commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
        // Failing here, instead of picking nothing, catches a menu whose entries differ from what
        // the test expects.
        throw new AssertionError("no menu entry " + entry);
    }

    /** From the title, a new game through its intro, into play. */
    void newGame() throws InterruptedException {
        // The intro waits in state 22 until FIRE, after which play runs in state 0.
        menu("Nova hra");
        waitForState(22);
        press(Canvas.FIRE);
        waitForState(0);
    }
}
