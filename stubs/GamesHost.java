// Stand-in for the games host, a game's server that is not rebuilt here: a small HTTP server on
// 127.0.0.1 that keeps the players of a JSON file ({"name", "points"} each). /api/profile answers
// the player named by the cookie "guest", else the first; /api/board answers {"players": [...]}
// ordered by points, highest first. The start and the tests point PlayerRepository.host at it.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GamesHost implements AutoCloseable {
    private final List<JSONObject> players = new ArrayList<>();
    private final HttpServer server;

    public GamesHost(String playersFile) throws IOException, JSONException {
        JSONArray list = new JSONArray(Files.readString(Path.of(playersFile)));
        for (int i = 0; i < list.length(); i++) players.add(list.getJSONObject(i));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/profile", exchange -> answer(exchange, guest(exchange.getRequestHeaders().getFirst("Cookie"))));
        server.createContext("/api/board", exchange -> {
            List<JSONObject> board = new ArrayList<>(players);
            board.sort(Comparator.comparingInt((JSONObject p) -> p.optInt("points")).reversed());
            answer(exchange, new JSONObject(Map.of("players", new JSONArray(board))));
        });
        server.start();
    }

    /** The address to point PlayerRepository.host at. */
    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    private JSONObject guest(String cookies) {
        for (String cookie : cookies == null ? new String[0] : cookies.split(";\\s*")) {
            if (!cookie.startsWith("guest=")) continue;
            for (JSONObject player : players) if (player.optString("name").equals(cookie.substring(6))) return player;
        }
        return players.get(0);
    }

    private static void answer(HttpExchange exchange, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @Override public void close() { server.stop(0); }
}
