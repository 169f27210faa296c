/*
 * Sends web scores from the game to ScoreServer and checks the forms the game builds from the
 * replies. startServer runs one server on a free local port for the whole class and points the
 * JVM's HTTP proxy settings at it, so the game's HTTP requests reach it, and players registered by
 * one test stay registered for the rest. webScore saves a game with the given score, restarts the
 * host so that the menu offers Web score, and opens its nickname form; enterName types a name into
 * that form and presses OK.
 */
package cz.obleren.midp.ghouse;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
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
        // Port 0 lets the system pick a free port, which is read back from the started server's
        // address.
        System.setProperty("http.proxyPort", String.valueOf(ScoreServer.start(0).getAddress().getPort()));
    }

    /** Saves a game with that score and opens Web score from the menu. */
    static GameHost webScore(int score) throws Exception {
        GameHost host = GameHost.start(true);
        host.toMenu();
        host.game.score = score;
        host.game.saveGame();
        host = GameHost.start(false);
        host.toMenu();
        host.menu("Web score");
        host.waitForScreen(Form.class, 40);
        assertEquals("Player's nickname", ((Form) host.current()).getTitle());
        return host;
    }

    static void enterName(GameHost host, String name) {
        ((TextField) ((Form) host.current()).get(0)).setString(name);
        host.command(host.game.okCommand);
    }

    static String item(GameHost host, int index) {
        StringItem item = (StringItem) ((Form) host.current()).get(index);
        return item.getLabel() + "=" + item.getText();
    }

    static void waitForForm(final GameHost host, final String title) throws InterruptedException {
        host.waitFor("the form " + title, new GameHost.Check() {
            public boolean met() {
                return host.current() instanceof Form && title.equals(((Form) host.current()).getTitle()) && host.game.screenState == 40;
            }
        });
    }

    @Test
    public void registeredPlayersAreRankedByTheirBestScore() throws Exception {
        GameHost host = webScore(250);
        enterName(host, "Dave");
        waitForForm(host, "TOP 5");
        // Item 1 shows the name as typed, and item 3 the first place of the ranking, where the
        // name is in upper case.
        assertEquals("Rank 1, Score 250=Dave", item(host, 1));
        assertEquals("Rank 1, Score 250=DAVE", item(host, 3));
        // Dave is expected to be the first name the server registers, and it answers a
        // registration with the count of names, here 1.
        assertEquals(1, host.game.playerId);
        host.command(host.game.cancelCommand);
        host.waitForScreen(List.class, 5);

        host = webScore(700);
        enterName(host, "Eve-1");
        waitForForm(host, "TOP 5");
        assertEquals("Rank 1, Score 700=Eve-1", item(host, 1));
        assertEquals("Rank 1, Score 700=EVE-1", item(host, 3));
        // With 700 and 250 recorded the ranking is EVE-1 then DAVE, and the empty third of five
        // places shows as Score 0 with no name.
        assertEquals("Rank 2, Score 250=DAVE", item(host, 4));
        assertEquals("Rank 3, Score 0=", item(host, 5));
    }

    @Test
    public void anInvalidNameWarnsAndOkAsksAgain() throws Exception {
        GameHost host = webScore(10);
        // A name such as AB brings up a Warning form; OK there returns to the nickname form, and
        // Cancel on that form goes back to the menu.
        enterName(host, "AB");
        waitForForm(host, "Warning");
        host.command(host.game.okCommand);
        waitForForm(host, "Player's nickname");
        host.command(host.game.cancelCommand);
        host.waitForScreen(List.class, 5);
    }

    @Test
    public void anErrorReplyIsShownAsAWarning() throws Exception {
        GameHost first = webScore(10);
        enterName(first, "Frank");
        waitForForm(first, "TOP 5");
        // A second player asking for the name FRANK gets the server's error reply, and the warning
        // is expected to carry the text that follows its !| marker.
        GameHost host = webScore(20);
        enterName(host, "Frank");
        waitForForm(host, "Warning");
        assertEquals("The name FRANK is already taken.", ((StringItem) ((Form) host.current()).get(0)).getText());
    }
}
