/*
 * Sends scores to a local ScoreServer: the JVM's http.proxyHost and http.proxyPort point at it, so
 * the MIDlet's HTTP requests go there. webScore saves a position with a chosen score so the menu
 * offers Web skore, then waits for the Jmeno hrace form. enterName fills that form's first item
 * and confirms with okCommand. Replies are read back from the TOP 5 form as label=text pairs.
 */
package cz.obleren.midp.gandalf;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

import scoreserver.ScoreServer;

/** Web score through the score server stand-in, reached by the JVM's proxy settings. */
public class WebScoreTest {
    @BeforeClass
    public static void startServer() throws Exception {
        System.setProperty("http.proxyHost", "127.0.0.1");
        // start(0) binds any free port, and that port is read back from the server's address.
        System.setProperty("http.proxyPort", String.valueOf(ScoreServer.start(0).getAddress().getPort()));
    }

    /** Saves a position with that score and opens Web score from the menu. */
    static GameHost webScore(int score) throws Exception {
        GameHost host = GameHost.start(true);
        host.game.currentLevel = 2;
        host.game.score = score;
        host.game.saveGame();
        host.menu("Web skore");
        host.waitForForm("Jmeno hrace");
        return host;
    }

    static void enterName(GameHost host, String name) {
        ((TextField) ((Form) host.current()).get(0)).setString(name);
        host.command(host.game.okCommand);
    }

    static String item(GameHost host, int index) {
        StringItem item = (StringItem) ((Form) host.current()).get(index);
        // Joins label and text, for example "Poradi 1, Skore 300" and "Alice" give "Poradi 1,
        // Skore 300=Alice".
        return item.getLabel() + "=" + item.getText();
    }

    @Test
    public void registeredPlayersAreRankedByScore() throws Exception {
        GameHost host = webScore(300);
        enterName(host, "Alice");
        host.waitForForm("TOP 5");
        // Item 1 shows the player's own line with the name as entered; the table from item 3 on
        // holds names in upper case.
        assertEquals("Poradi 1, Skore 300=Alice", item(host, 1));
        assertEquals("Poradi 1, Skore 300=ALICE", item(host, 3));
        assertEquals("the name and id are kept", "Alice", host.game.playerName);
        host.command(host.game.cancelCommand);
        host.waitForState(11);

        host = webScore(900);
        enterName(host, "Bob Two");
        host.waitForForm("TOP 5");
        assertEquals("Poradi 1, Skore 900=Bob Two", item(host, 1));
        assertEquals("Poradi 1, Skore 900=BOB TWO", item(host, 3));
        assertEquals("Poradi 2, Skore 300=ALICE", item(host, 4));
        // The table's third row shows score 0 with an empty name once only two players are
        // registered.
        assertEquals("Poradi 3, Skore 0=", item(host, 5));
    }

    @Test
    public void anInvalidNameWarnsAndCancelReturnsToTheTitle() throws Exception {
        GameHost host = webScore(10);
        // A two-letter name is refused with Varovani, and OK there returns to the name form.
        enterName(host, "AB");
        host.waitForForm("Varovani");
        host.command(host.game.okCommand);
        host.waitForForm("Jmeno hrace");
        host.command(host.game.cancelCommand);
        host.waitForState(11);
    }

    @Test
    public void anErrorReplyIsShownAsAWarning() throws Exception {
        GameHost first = webScore(10);
        enterName(first, "Carol");
        first.waitForForm("TOP 5");
        // A second player reusing the name Carol gets the server's error text shown on the
        // Varovani form.
        GameHost host = webScore(20);
        enterName(host, "Carol");
        host.waitForForm("Varovani");
        assertEquals("The name CAROL is already taken.", ((StringItem) ((Form) host.current()).get(0)).getText());
    }
}
