/*
 * Drives the game through GameHost from its intro pictures to the main menu and on to each menu
 * entry, checking the screens and canvas fields that each choice leaves behind. Every test starts
 * a host, calls toMenu, picks entries by their text with menu, and then polls with waitFor or
 * waitForState, because the game answers on its own runnerThread rather than within the call.
 * Where a test needs a saved game or saved settings, a first host writes them and a second host,
 * started with false, is expected to find them. Menus are compared as their entries joined with
 * commas.
 */
package cz.obleren.midp.ghouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** The intro pictures, the menu and its entries, and the settings kept across restarts. */
public class MenuTest {
    @Test
    public void introPicturesLeadToTheMenu() throws Exception {
        final GameHost host = GameHost.start(true);
        // The first picture is already up once state 7 is reached, and levelImage must hold it at
        // that point.
        host.waitForState(7);
        assertNotNull("the first intro picture", host.game.levelImage);
        host.press(Canvas.FIRE);
        // After FIRE the state is still 7, so the wait also needs defaultState 4 to tell the
        // second picture from the first.
        host.waitFor("the second intro picture", new GameHost.Check() {
            public boolean met() {
                return host.game.screenState == 7 && host.game.defaultState == 4;
            }
        });
        host.toMenu();
        // With no save the menu has neither Continue nor Web score; the next test shows both
        // appearing once a game is saved.
        assertEquals("New game,Settings,Instructions,About,Exit", host.entries());
    }

    @Test
    public void newGameOverAnUnfinishedSaveWarnsFirst() throws Exception {
        GameHost host = GameHost.start(true);
        host.toMenu();
        // The first host writes the save, and the restarted host below must read it, which is what
        // adds Continue and Web score to its menu.
        host.game.saveGame();
        host = GameHost.start(false);
        host.toMenu();
        assertEquals("Continue,New game,Settings,Web score,Instructions,About,Exit", host.entries());
        host.menu("New game");
        // New game over an existing save first shows a Form titled Warning; Cancel must lead back
        // to the list, and only OK goes on to start the game.
        host.waitForScreen(Form.class, 40);
        assertEquals("Warning", ((Form) host.current()).getTitle());
        host.command(host.game.cancelCommand);
        host.waitForScreen(List.class, 5);
        host.menu("New game");
        host.waitForScreen(Form.class, 40);
        host.command(host.game.okCommand);
        host.waitForState(26);
        assertEquals("the first room's creature", 1, host.game.activeSprite);
    }

    @Test
    public void vibraSettingIsKeptAcrossRestarts() throws Exception {
        final GameHost host = GameHost.start(true);
        host.toMenu();
        host.menu("Settings");
        // The settings list has a single entry named after the change it makes: with vibration on
        // it reads Vibra off, and choosing it sets vibraOn false and renames the entry Vibra on.
        host.waitFor("the settings list", new GameHost.Check() {
            public boolean met() {
                return host.game.screenState == 5 && host.entries().equals("Vibra off");
            }
        });
        host.menu("Vibra off");
        host.waitFor("the list to change", new GameHost.Check() {
            public boolean met() {
                return host.game.screenState == 5 && host.entries().equals("Vibra on");
            }
        });
        assertFalse(host.game.vibraOn);
        host.command(host.game.backCommand);
        // Back must return to the main menu; this host has no save, so that menu's first entry is
        // New game.
        host.waitFor("the main menu", new GameHost.Check() {
            public boolean met() {
                return host.game.screenState == 5 && host.entries().startsWith("New game");
            }
        });

        // A second host started with false must load the setting stored by the first, so vibraOn
        // stays false after the restart.
        GameHost restarted = GameHost.start(false);
        restarted.toMenu();
        assertFalse("vibration stays off", restarted.game.vibraOn);
    }

    @Test
    public void instructionsScrollAndClose() throws Exception {
        final GameHost host = GameHost.start(true);
        host.toMenu();
        host.menu("Instructions");
        host.waitForState(15);
        assertEquals("Instructions", host.game.titleText);
        // visibleLines is only known once a paint has measured the page, so the test waits for it
        // before comparing it with pageLines.
        host.waitFor("a paint that counts the lines", new GameHost.Check() {
            public boolean met() {
                return host.game.visibleLines > 0;
            }
        });
        assertTrue("more text than fits", host.game.pageLines.length > host.game.visibleLines);
        // Each press moves listOffset by exactly one line, from 0 to 1 and back to 0.
        host.press(Canvas.DOWN);
        host.waitFor("a scroll down", new GameHost.Check() {
            public boolean met() {
                return host.game.listOffset == 1;
            }
        });
        host.press(Canvas.UP);
        host.waitFor("a scroll up", new GameHost.Check() {
            public boolean met() {
                return host.game.listOffset == 0;
            }
        });
        // The page is closed with FIRE here and with the star key on the second visit; either way
        // toMenu must reach the menu again.
        host.press(Canvas.FIRE);
        host.toMenu();
        host.menu("Instructions");
        host.waitForState(15);
        host.key(Canvas.KEY_STAR);
        host.toMenu();
    }

    @Test
    public void aboutShowsTwoLinesAPageThenTheMenu() throws Exception {
        final GameHost host = GameHost.start(true);
        host.toMenu();
        host.menu("About");
        host.waitForState(26);
        // About opens in state 26 at pageIndex 0, and one FIRE moves pageIndex by two, one page of
        // two lines.
        assertEquals(0, host.game.pageIndex);
        host.press(Canvas.FIRE);
        host.waitFor("the next page", new GameHost.Check() {
            public boolean met() {
                return host.game.screenState == 26 && host.game.pageIndex == 2;
            }
        });
        // The check presses FIRE itself while state 26 lasts, so it turns pages until the List
        // menu in state 5 appears, whatever the number of pages.
        host.waitFor("the menu after the last page", new GameHost.Check() {
            public boolean met() {
                if (host.game.screenState == 26) {
                    host.press(Canvas.FIRE);
                }
                return host.current() instanceof List && host.game.screenState == 5;
            }
        });
        // pageIndex must end on the last page: with 7 lines the pages start at 0, 2, 4 and 6, and
        // 6 is at least 7 - 2.
        assertTrue(host.game.pageIndex >= host.game.pageLines.length - 2);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        final GameHost host = GameHost.start(true);
        host.toMenu();
        host.menu("Exit");
        host.waitFor("the thread to stop", new GameHost.Check() {
            public boolean met() {
                // Choosing Exit must end the game's loop, seen as runnerThread becoming null.
                return host.game.runnerThread == null;
            }
        });
        assertNull(host.game.runnerThread);
    }
}
