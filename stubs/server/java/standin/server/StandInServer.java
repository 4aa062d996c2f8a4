/*
 * Stand-in for the app's backend server, for tests and local runs (not production code).
 *
 * One endpoint (any path ending in request.php, e.g. baseUrl() + "/request.php") takes the app's
 * envelope {huidigeversie, os, appnaam, device, clientid, clientsecret, accesstoken, accesstokenid,
 * tokentype, ACTION: [params, ...], ...} and answers {OAuthStatus, OAuthId?, notificationsOrErrors:
 * {ACTION: [status, ...]}, ACTION: [result, ...]} with HTTP 200, in ASCII-only JSON. Uploads are the
 * same envelope with uploadData/uploadDataChecksum; the two downloads (GET_AFBEELDING_PHPIMG,
 * GET_CHAT_GESPREK_BERICHT_BESTAND) get the flat reply the app's streaming parser reads.
 *
 * Public API (for tests and the app start):
 *   static StandInServer start(String host, int port)       port 0 = a free port; seed from
 *                                                           stubs/server/seed.json (or -Dstandin.seed)
 *   int getPort(); String baseUrl(); void stop()            baseUrl = http://host:port/appdatablogger
 *   List<JSONObject> list(String entity)                    copies of the rows of a table (Store.TABLES)
 *   List<Map<String,String>> takeOutbox(String deviceToken) FCM-style data messages, removed
 *   JSONObject addChatMessageFromAccount(int gesprekId, int accountId, String text)   act as pupil/parent
 *   void expireAccessTokens()                               every access token answers "nok" from now on
 *   void setUnreachable(boolean)                            while true, requests are dropped unanswered (no network)
 *   byte[] file(String map, String name)                    a stored upload, or null
 *   void setDamageDownloads(boolean)                        while true, downloads arrive with one byte changed
 *   static void main(String[] args)                         [host [port]], default 127.0.0.1 8080
 * System properties: standin.seed (path of the seed file), standin.accessTokenSeconds (default 3600).
 */
package standin.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StandInServer {

    private static final Set<String> ENVELOPE_KEYS = Set.of("huidigeversie", "os", "appnaam", "device", "clientid",
            "clientsecret", "accesstoken", "accesstokenid", "tokentype");

    private final String host;
    private final HttpServer http;
    private final ExecutorService workers;
    private final ScheduledExecutorService timer;
    private final CountDownLatch stopped = new CountDownLatch(1);
    private final Store store;
    private final OAuth oauth;
    private final Actions actions;
    private volatile boolean unreachable;

    private StandInServer(String host, int port, Store store) throws IOException {
        this.host = host;
        this.store = store;
        this.oauth = new OAuth();
        this.actions = new Actions(store, oauth);
        this.http = HttpServer.create(new InetSocketAddress(host, port), 0);
        this.workers = Executors.newCachedThreadPool(daemon("standin-http"));
        this.timer = Executors.newSingleThreadScheduledExecutor(daemon("standin-timer"));
        http.createContext("/", this::handle);
        http.setExecutor(workers);
    }

    // =================================================================== public API

    public static StandInServer start(String host, int port) {
        try {
            StandInServer server = new StandInServer(host, port, Store.load(seedFile()));
            server.http.start();
            // Posts planned for later get their push when their time has come.
            server.timer.scheduleWithFixedDelay(() -> {
                synchronized (server) {
                    server.actions.sendDuePostPushes();
                }
            }, 10, 10, TimeUnit.SECONDS);
            return server;
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the stand-in server on " + host + ":" + port, e);
        }
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://" + host + ":" + getPort() + "/appdatablogger";
    }

    public void stop() {
        http.stop(0);
        timer.shutdownNow();
        workers.shutdownNow();
        stopped.countDown();
    }

    public synchronized List<JSONObject> list(String entity) {
        return store.copyOf(entity);
    }

    public synchronized List<Map<String, String>> takeOutbox(String deviceToken) {
        return store.take(deviceToken);
    }

    /** A pupil or parent (ScholenAccount veldid) posts in a conversation it takes part in. */
    public synchronized JSONObject addChatMessageFromAccount(int gesprekId, int accountId, String text) {
        JSONObject gesprek = store.get("gesprekken", gesprekId);
        JSONObject account = store.get("accounts", accountId);
        if (gesprek == null || account == null) throw new IllegalArgumentException("no such conversation or account");
        boolean deelnemer = false;
        for (JSONObject d : store.where("deelnemers", "kindid", gesprekId)) {
            if (d.optInt("deelnemer_id") == accountId && d.optString("deelnemer_soort").equals(Actions.DEELNEMER)) {
                if (!d.optString("actief").equals("j")) throw new IllegalStateException(Actions.GEEN_DEELNEMER);
                if (d.optString("muted").equals("j")) throw new IllegalStateException(Actions.MUTED);
                deelnemer = true;
            }
        }
        if (!deelnemer) throw new IllegalStateException(Actions.GEEN_DEELNEMER);
        if (gesprek.optString("afgesloten").equals("j")) throw new IllegalStateException(Actions.GESPREK_AFGESLOTEN);
        return Store.copy(actions.addMessage(gesprek, accountId, Actions.DEELNEMER, account.optString("naam"), text, "", null, null));
    }

    public synchronized void expireAccessTokens() {
        oauth.expireAccessTokens();
    }

    public void setUnreachable(boolean unreachable) {
        this.unreachable = unreachable;
    }

    public void setDamageDownloads(boolean damage) {
        actions.damageDownloads = damage;
    }

    public synchronized byte[] file(String map, String name) {
        Store.StoredFile file = store.file(map, name);
        return file == null ? null : file.data.clone();
    }

    public static void main(String[] args) throws InterruptedException {
        String host = args.length > 0 ? args[0] : "127.0.0.1";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        StandInServer server = start(host, port);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Stand-in server running: " + server.baseUrl() + "/request.php");
        server.stopped.await();
    }

    // =================================================================== HTTP

    private void handle(HttpExchange exchange) throws IOException {
        if (unreachable) {
            exchange.close();
            return;
        }
        try {
            String path = exchange.getRequestURI().getPath();
            if (!path.endsWith("request.php")) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            String answer;
            synchronized (this) {
                answer = answer(body);
            }
            byte[] bytes = ascii(answer).getBytes(StandardCharsets.US_ASCII);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            byte[] bytes = "{\"notificationsOrErrors\":{}}".getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } finally {
            exchange.close();
        }
    }

    /** Computes the reply to one envelope. */
    private String answer(String body) {
        JSONObject envelope;
        try {
            envelope = new JSONObject(body);
        } catch (Exception e) {
            return "{\"notificationsOrErrors\":{}}";
        }
        actions.sendDuePostPushes();
        OAuth.Session session = oauth.check(envelope.optString("accesstoken", ""));
        JSONObject user = session == null ? null : store.get("users", session.userId);
        if (user == null) session = null;
        Actions.Caller caller = new Actions.Caller(envelope, session, user);
        String accessTokenId = envelope.optString("accesstokenid", "");

        List<String> actionNames = new ArrayList<>();
        Iterator<String> keys = envelope.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!ENVELOPE_KEYS.contains(key) && envelope.opt(key) instanceof JSONArray) actionNames.add(key);
        }
        for (String action : actionNames) {
            if (Actions.DOWNLOADS.contains(action)) return download(action, envelope, caller, accessTokenId);
        }

        boolean needsToken = false;
        for (String action : actionNames) needsToken |= !Actions.PUBLIC.contains(action);
        JSONObject reply = new JSONObject();
        Store.put(reply, "OAuthStatus", needsToken && session == null ? "nok" : "ok");
        if (accessTokenId != null) Store.put(reply, "OAuthId", accessTokenId);
        JSONObject statuses = new JSONObject();
        for (String action : actionNames) {
            if (!Actions.PUBLIC.contains(action) && session == null) continue; // the app refreshes and sends again
            JSONArray params = envelope.optJSONArray(action);
            JSONArray statusList = new JSONArray();
            JSONArray results = new JSONArray();
            for (int i = 0; i < params.length(); i++) {
                JSONObject p = params.optJSONObject(i);
                Actions.Reply r = actions.run(action, p == null ? new JSONObject() : p, caller);
                statusList.put(r.status);
                results.put(r.data);
            }
            Store.put(statuses, action, statusList);
            Store.put(reply, action, results);
        }
        Store.put(reply, "notificationsOrErrors", statuses);
        return reply.toString();
    }

    /** Flat reply: only OAuthStatus, OAuthId, notificationsOrErrors and the action, scalars inside. */
    private String download(String action, JSONObject envelope, Actions.Caller caller, String accessTokenId) {
        if (caller.session == null) {
            return "{\"OAuthStatus\":\"nok\",\"OAuthId\":" + JSONObject.quote(accessTokenId) + ",\"notificationsOrErrors\":{}}";
        }
        JSONArray params = envelope.optJSONArray(action);
        JSONObject p = params.optJSONObject(0);
        Actions.Reply r = actions.download(action, p == null ? new JSONObject() : p, caller);
        StringBuilder sb = new StringBuilder();
        sb.append("{\"OAuthStatus\":\"ok\",\"OAuthId\":").append(JSONObject.quote(accessTokenId));
        sb.append(",\"notificationsOrErrors\":{").append(JSONObject.quote(action)).append(":[").append(JSONObject.quote(r.status)).append("]}");
        sb.append(",").append(JSONObject.quote(action)).append(":[{");
        Iterator<String> keys = r.data.keys();
        boolean first = true;
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = r.data.opt(key);
            if (!first) sb.append(",");
            first = false;
            sb.append(JSONObject.quote(key)).append(":");
            sb.append(value instanceof Number ? value.toString() : JSONObject.quote(String.valueOf(value)));
        }
        sb.append("}]}");
        return sb.toString();
    }

    // =================================================================== helpers

    /** seed.json: -Dstandin.seed, else stubs/server/seed.json from the working directory or above the classes. */
    private static File seedFile() {
        String property = System.getProperty("standin.seed");
        if (property != null && !property.isEmpty()) return new File(property);
        File relative = new File("stubs/server/seed.json");
        if (relative.isFile()) return relative;
        try {
            File dir = new File(StandInServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            for (; dir != null; dir = dir.getParentFile()) {
                File candidate = new File(dir, "stubs/server/seed.json");
                if (candidate.isFile()) return candidate;
            }
        } catch (URISyntaxException | RuntimeException ignored) {
            // fall through to the relative path, which gives a clear error
        }
        return relative;
    }

    /** Escapes every non-ASCII character as a JSON unicode escape (the upload path reads bytes as chars). */
    static String ascii(String json) {
        StringBuilder sb = new StringBuilder(json.length() + 16);
        for (int i = 0; i < json.length(); i++) {
            char ch = json.charAt(i);
            if (ch < 0x80) sb.append(ch);
            else sb.append(String.format("\\u%04x", (int) ch));
        }
        return sb.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static java.util.concurrent.ThreadFactory daemon(String name) {
        return runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        };
    }
}
