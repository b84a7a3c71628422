package co.prilanex.stubs;

import co.prilanex.android.client.WebUi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the game server (a game's server is not rebuilt here): a plain one on
 * 127.0.0.1:80, reached as the integration host through stubs/hosts. It keeps games, matches and
 * sessions in memory and answers the client's routes, its pages, and prilanex:// markers as 302s.
 */
public class Backend {
    public static final String HOST = WebUi.INTEGRATION_HOST;
    static final String ROUTES = "{"
            + "\"home_path\":\"/mobile/games/:game_id/lobby?gps_latitude=:gps_latitude&gps_longitude=:gps_longitude\","
            + "\"play_mobile_waiting_room_path\":\"/mobile/matches/:match_id/waiting_room\","
            + "\"match_prolong_path\":\"/mobile/matches/:match_id/prolong\","
            + "\"match_result_path\":\"/mobile/matches/:match_id/result\","
            + "\"view_leaderboard_path\":\"/mobile/leaderboard?match_id=:match_id\","
            + "\"deposit_path\":\"/mobile/deposit\","
            + "\"campaigns_path\":\"/mobile/campaigns\","
            + "\"upload_document\":\"/mobile/documents\","
            + "\"silent_play_again_path\":\"/mobile/matches/:match_id/play_again\"}";
    private static final Pattern MATCH_PATH = Pattern.compile("/mobile/matches/([^/]+)/(\\w+)");
    private static final Pattern LOBBY_PATH = Pattern.compile("/mobile/games/([^/]+)/lobby");

    public static class Match {
        public final String id = UUID.randomUUID().toString();
        public final String secret = UUID.randomUUID().toString();
        public final String gameId;
        public final int maxPlayers;
        public final List<String> players = new ArrayList<>();
        /** The reported score, "forfeit", or null while the match is played. */
        public String score;
        /** The session that reported it. */
        public String reportSession;
        public String userdata;

        Match(String gameId, int maxPlayers) {
            this.gameId = gameId;
            this.maxPlayers = maxPlayers;
        }
    }

    private static Backend _running;

    private final HttpServer _server;
    private final Map<String, Integer> _gamePlayers = new HashMap<>();
    private final Set<String> _customResultsGames = new HashSet<>();
    public final Map<String, Match> matches = new LinkedHashMap<>();
    /** Session id to the game it played. */
    public final Map<String, String> sessions = new HashMap<>();
    /** KYC documents by their type. */
    public final Map<String, byte[]> documents = new HashMap<>();
    /** The arguments of the last lobby request. */
    public Map<String, String> lobbyArgs;

    private Backend() throws IOException {
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        _server.createContext("/", this::handle);
        _server.start();
    }

    /** The server, started afresh with nothing kept. */
    public static synchronized Backend start() throws IOException {
        if (_running == null)
            _running = new Backend();
        synchronized (_running) {
            _running._gamePlayers.clear();
            _running._customResultsGames.clear();
            _running.matches.clear();
            _running.sessions.clear();
            _running.documents.clear();
            _running.lobbyArgs = null;
        }
        return _running;
    }

    public static synchronized void stop() {
        if (_running != null)
            _running._server.stop(0);
        _running = null;
    }

    /** Sets up a game whose matches take that many players. */
    public synchronized void addGame(String gameId, int players) {
        _gamePlayers.put(gameId, players);
    }

    /** Sets up a game whose silent results are its own page, which the client opens. */
    public synchronized void addCustomResultsGame(String gameId) {
        _customResultsGames.add(gameId);
    }

    public synchronized Match match(String id) {
        return matches.get(id);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> args = parseArgs(exchange.getRequestURI().getRawQuery());
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.ISO_8859_1);
        String session = session(exchange);
        Matcher lobby = LOBBY_PATH.matcher(path);
        Matcher matchPath = MATCH_PATH.matcher(path);
        Match match = matchPath.matches() ? matches.get(matchPath.group(1)) : null;
        String action = matchPath.matches() ? matchPath.group(2) : "";

        if (path.equals("/mobile/routes")) {
            reply(exchange, 200, "application/json", ROUTES);
        } else if (lobby.matches()) {
            lobby(exchange, lobby.group(1), args, session);
        } else if (match != null && action.equals("waiting_room")) {
            if (match.players.size() >= match.maxPlayers)
                redirect(exchange, playMarker(match));
            else
                page(exchange, "Waiting for players: " + match.players.size() + " of " + match.maxPlayers);
        } else if (match != null && action.equals("result") && "POST".equals(exchange.getRequestMethod())) {
            Map<String, String> form = parseArgs(body);
            if (!match.secret.equals(form.get("match_score[secret]"))) {
                reply(exchange, 403, "text/html", "<html><body>Wrong secret</body></html>");
                return;
            }
            match.score = form.get("match_score[score]");
            match.reportSession = session;
            match.userdata = form.get("match_score[userdata]");
            if ("1".equals(form.get("silent")) && _customResultsGames.contains(match.gameId))
                redirect(exchange, "prilanex://custom-results-redirect?url=" + encode("/mobile/matches/" + match.id + "/results"));
            else if ("1".equals(form.get("silent")))
                redirect(exchange, "prilanex://silent-results?url=" + encode(resultsUrl(match))
                        + "&play_again_prompt=" + encode("Play again? A new " + match.gameId + " match awaits."));
            else
                redirect(exchange, resultsUrl(match));
        } else if (match != null && action.equals("results")) {
            page(exchange, "Match " + match.id + " of " + match.gameId + ": " + match.score);
        } else if (action.equals("prolong") && "PUT".equals(exchange.getRequestMethod())) {
            redirect(exchange, match != null && match.score == null ? playMarker(match) : "prilanex://cannot-prolong-match");
        } else if (match != null && action.equals("play_again") && "POST".equals(exchange.getRequestMethod())) {
            Match again = newMatch(match.gameId);
            again.players.add(match.players.isEmpty() ? "player1" : match.players.get(0));
            redirect(exchange, playMarker(again));
        } else if (path.equals("/mobile/leaderboard")) {
            Match byId = matches.get(args.get("match_id"));
            String gameId = byId != null ? byId.gameId : sessions.get(session);
            StringBuilder rows = new StringBuilder("Leaderboard of " + gameId);
            for (Match played : matches.values()) {
                if (played.gameId.equals(gameId) && played.score != null)
                    rows.append("<p>").append(played.players).append(": ").append(played.score).append("</p>");
            }
            page(exchange, rows.toString());
        } else if (path.equals("/mobile/deposit")) {
            page(exchange, "Deposit for " + sessions.get(session)
                    + " <a href=\"prilanex://open-camera?type=passport\">Verify your identity</a>"
                    + " <a href=\"prilanex://open-settings\">Settings</a>");
        } else if (path.equals("/mobile/campaigns")) {
            page(exchange, "Campaigns of " + sessions.get(session));
        } else if (path.equals("/mobile/documents") && "POST".equals(exchange.getRequestMethod())) {
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            Map<String, String> parts = parseMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9));
            documents.put(parts.get("type"), parts.get("document").getBytes(StandardCharsets.ISO_8859_1));
            page(exchange, "\n<p>Your " + parts.get("type") + " is being reviewed.</p>\n<a href=\"" + HOST + "/mobile/games/" + sessions.get(session) + "/lobby\">Back</a>\n");
        } else {
            reply(exchange, 404, "text/html", "<html><body>Not found</body></html>");
        }
    }

    /**
     * A notification's results, or the lobby: without a cash request it offers fun play and, to a
     * game without cash play, the cash extension; a cash request needs coordinates and gets a
     * match at once, in a waiting room when the game takes more than one player.
     */
    private void lobby(HttpExchange exchange, String gameId, Map<String, String> args, String session) throws IOException {
        if (session == null) {
            session = UUID.randomUUID().toString();
            exchange.getResponseHeaders().add("Set-Cookie", "_session_id=" + session + "; Path=/");
        }
        sessions.put(session, gameId);
        lobbyArgs = args;

        if (args.containsKey("notification_id")) {
            page(exchange, "Results of notification " + args.get("notification_id"));
        } else if (!"true".equals(args.get("cash"))) {
            page(exchange, "Lobby of " + gameId + " <a href=\"prilanex://play-for-fun\">Play for fun</a>"
                    + ("download".equals(args.get("page")) ? " <a href=\"/mobile/CashExtension.apk\">Play for cash</a>" : ""));
        } else if (args.get("gps_latitude").isEmpty() || args.get("gps_longitude").isEmpty()) {
            redirect(exchange, "prilanex://location-denied");
        } else {
            Match match = null;
            for (Match open : matches.values()) {
                if (open.gameId.equals(gameId) && open.players.size() < open.maxPlayers)
                    match = open;
            }
            if (match == null)
                match = newMatch(gameId);
            String username = args.get("username");
            match.players.add(username != null ? username : "player" + (match.players.size() + 1));
            if (match.maxPlayers > 1)
                redirect(exchange, "prilanex://waiting-room?match_id=" + match.id + "&secret=" + match.secret
                        + "&player_name=" + match.players.get(0) + "&player_index=" + (match.players.size() - 1)
                        + "&max_players=" + match.maxPlayers);
            else
                redirect(exchange, playMarker(match));
        }
    }

    private Match newMatch(String gameId) {
        Match match = new Match(gameId, _gamePlayers.containsKey(gameId) ? _gamePlayers.get(gameId) : 1);
        matches.put(match.id, match);
        return match;
    }

    private static String playMarker(Match match) {
        return "prilanex://play?match_id=" + match.id + "&secret=" + match.secret;
    }

    private static String resultsUrl(Match match) {
        return HOST + "/mobile/matches/" + match.id + "/results";
    }

    private static String session(HttpExchange exchange) {
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair[0].equals("_session_id") && pair.length == 2 && !pair[1].isEmpty())
                    return pair[1];
            }
        }
        return null;
    }

    private static Map<String, String> parseArgs(String query) throws UnsupportedEncodingException {
        Map<String, String> args = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] keyValue = pair.split("=", 2);
                args.put(URLDecoder.decode(keyValue[0], "UTF-8"), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
            }
        }
        return args;
    }

    /** Each part's name to its content, read as ISO-8859-1 so that bytes pass unchanged. */
    private static Map<String, String> parseMultipart(String body, String boundary) {
        Map<String, String> parts = new HashMap<>();
        for (String part : body.split("\r\n--" + Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (headersEnd >= 0 && name.find())
                parts.put(name.group(1), part.substring(headersEnd + 4));
        }
        return parts;
    }

    private static String encode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, "UTF-8");
    }

    private static byte[] readAll(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int count; (count = input.read(buffer)) != -1; )
            output.write(buffer, 0, count);
        return output.toByteArray();
    }

    private static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().add("Location", location);
        reply(exchange, 302, "text/html", "");
    }

    private static void page(HttpExchange exchange, String content) throws IOException {
        reply(exchange, 200, "text/html", "<html><body>" + content + "</body></html>");
    }

    private static void reply(HttpExchange exchange, int code, String contentType, String content) throws IOException {
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", contentType);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** Runs the server by itself until stopped. */
    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Game server stand-in listening on 127.0.0.1:80");
    }
}
