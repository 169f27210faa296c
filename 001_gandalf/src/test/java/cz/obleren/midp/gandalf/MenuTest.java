/*
 * Checks the title and menu through GameHost: which entries the list shows, the help form, and the
 * Varovani form shown before Nova hra overwrites a saved position. It also checks what survives a
 * restart. Restarts use GameHost.start(false), which keeps the record stores, so values written by
 * saveGame or by the sound switch must be read back by the new MIDlet instance. entries joins the
 * list strings with commas so a whole menu is compared in one assertion.
 */
package cz.obleren.midp.gandalf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** The title, the menu and its entries, and what the record stores keep across restarts. */
public class MenuTest {
    /**
     * Casts the current screen to List, so callers must first wait for the menu list.
     */
    static String entries(GameHost host) {
        List list = (List) host.current();
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < list.size(); i++) {
            text.append(i > 0 ? "," : "").append(list.getString(i));
        }
        return text.toString();
    }

    @Test
    public void titlePlaysMusicAndFireOrMenuOpensTheMenu() throws Exception {
        GameHost host = GameHost.start(true);
        assertTrue("the title music started", host.game.isRunning);
        host.press(Canvas.FIRE);
        host.waitForScreen(List.class, 14);
        assertEquals("Nova hra,Vypnout zvuk,Napoveda,Exit", entries(host));

        host.menu("Napoveda");
        host.waitForForm("Napoveda");
        host.command(host.game.okCommand);
        host.waitForState(11);
        host.command(host.game.menuCommand);
        host.waitForScreen(List.class, 14);
    }

    @Test
    public void newGameOverASavedPositionWarnsFirst() throws Exception {
        GameHost host = GameHost.start(true);
        // A saved position is enough to change the menu: it gains Pokracovat and Web skore, and
        // Nova hra goes through Varovani first.
        host.game.saveGame();
        host.menu("Nova hra");
        host.waitForForm("Varovani");
        // Cancel goes back to the menu list in state 14 and leaves the save in place.
        host.command(host.game.cancelCommand);
        host.waitForScreen(List.class, 14);
        assertEquals("Pokracovat,Nova hra,Web skore,Vypnout zvuk,Napoveda,Exit", entries(host));

        host.menu("Nova hra");
        host.waitForForm("Varovani");
        host.command(host.game.okCommand);
        host.waitForState(22);
        // Confirming starts again from level 0 and shows the intro in state 22.
        assertEquals(0, host.game.currentLevel);
    }

    @Test
    public void soundSettingAndPlayTimeAreKeptAcrossRestarts() throws Exception {
        GameHost host = GameHost.start(true);
        // Waiting just over a second lets playSeconds count at least one second before it is read
        // and carried across the restart.
        Thread.sleep(1100);
        host.menu("Vypnout zvuk");
        host.waitForState(11);
        assertFalse(host.game.soundAllowed);
        int seconds = host.game.playSeconds;
        assertTrue(seconds > 0);

        host = GameHost.start(false);
        assertFalse("sound stays off", host.game.soundAllowed);
        // Compared with >= so time counted after the restart does not fail the check.
        assertTrue("play time is kept", host.game.playSeconds >= seconds);
        host.press(Canvas.FIRE);
        host.waitForScreen(List.class, 14);
        // With sound off, the switch entry reads Zapnout zvuk instead of Vypnout zvuk.
        assertEquals("Nova hra,Zapnout zvuk,Napoveda,Exit", entries(host));
        host.menu("Zapnout zvuk");
        host.waitForState(11);
        assertTrue(host.game.soundAllowed);
    }

    @Test
    public void continueAfterARestartLoadsTheSavedPosition() throws Exception {
        GameHost host = GameHost.start(true);
        GandalfGame game = host.game;
        game.currentLevel = 3;
        game.lives = 2;
        game.score = 1234;
        // shotLimit and shotPower are set too, so the round trip covers the weapon values as well
        // as level, lives and score.
        game.shotLimit = 2;
        game.shotPower = 1;
        game.saveGame();

        host = GameHost.start(false);
        host.menu("Pokracovat");
        host.waitForState(22);
        game = host.game;
        assertEquals(3, game.currentLevel);
        assertEquals(2, game.lives);
        assertEquals(1234, game.score);
        assertEquals(2, game.shotLimit);
        assertEquals(1, game.shotPower);
        host.press(Canvas.FIRE);
        host.waitForState(0);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        GameHost host = GameHost.start(true);
        host.menu("Exit");
        // Exit leaves the game in gameState -1 with gameThread null.
        host.waitForState(-1);
        assertNull(host.game.gameThread);
    }
}
