/*
 * Stand-in for the games' score servers, which cannot be reached: a small HTTP server that keeps
 * players and scores in memory and answers the games' GET queries in their protocol. The games'
 * fixed URLs reach it through the JVM settings http.proxyHost and http.proxyPort.
 * usage: java -cp stubs.jar scoreserver.ScoreServer PORT
 */
package scoreserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public class ScoreServer implements HttpHandler {
    private final List<String> names = new ArrayList<String>();
    private final List<Integer> bestScores = new ArrayList<Integer>();

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new ScoreServer());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
    }

    public void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        byte[] reply = answer(query == null ? "" : query).getBytes("ISO-8859-1");
        exchange.sendResponseHeaders(200, reply.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply);
        out.close();
    }

    /** a=NAME,... registers a name; b=ID,LANG,SCORE,... records a score and lists the five best. */
    synchronized String answer(String query) {
        String[] fields = query.length() > 2 ? query.substring(2).split(",") : new String[0];
        if (query.startsWith("a=") && fields.length > 0) {
            String name = decodeName(fields[0]);
            if (name.length() == 0 || names.contains(name)) {
                return "!|The name " + name + " is already taken.";
            }
            names.add(name);
            bestScores.add(null);
            return String.valueOf(names.size());
        }
        if (query.startsWith("b=") && fields.length > 2) {
            int id;
            int score;
            try {
                id = Integer.parseInt(fields[0]);
                score = Integer.parseInt(fields[2]);
            } catch (NumberFormatException e) {
                return "!|Bad score request.";
            }
            if (id < 1 || id > names.size()) {
                return "!|Unknown player.";
            }
            Integer best = bestScores.get(id - 1);
            if (best == null || score > best.intValue()) {
                bestScores.set(id - 1, Integer.valueOf(score));
            }
            return ranking(id - 1);
        }
        return "!|Bad request.";
    }

    private String ranking(int player) {
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < names.size(); i++) {
            if (bestScores.get(i) == null) {
                continue;
            }
            int at = 0;
            while (at < order.size() && bestScores.get(order.get(at).intValue()).intValue() >= bestScores.get(i).intValue()) {
                at++;
            }
            order.add(at, Integer.valueOf(i));
        }
        StringBuilder reply = new StringBuilder("OK|");
        reply.append(order.indexOf(Integer.valueOf(player)) + 1).append('|').append(bestScores.get(player)).append('|');
        for (int rank = 0; rank < 5; rank++) {
            if (rank < order.size()) {
                int i = order.get(rank).intValue();
                reply.append(names.get(i)).append('|').append(bestScores.get(i)).append('|');
            } else {
                reply.append("|0|");
            }
        }
        return reply.toString();
    }

    /** Undoes the games' name encoding: a lower-case letter pair a-p, a-p is one byte. */
    static String decodeName(String encoded) {
        StringBuilder name = new StringBuilder();
        for (int i = 0; i < encoded.length(); i++) {
            char ch = encoded.charAt(i);
            if (ch >= 'a' && ch <= 'p' && i + 1 < encoded.length()) {
                name.append((char) ((ch - 'a') << 4 | (encoded.charAt(++i) - 'a')));
            } else {
                name.append(ch);
            }
        }
        return name.toString();
    }
}
