// Stand-in for the analytics library's server, which can't be had here. It runs on 127.0.0.1,
// takes the client's posts (record class in header "t", JSON body) and keeps them per app key,
// and serves the in-app message endpoints from a JSON file of messages.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs a loopback HTTP server whose single handler parses each body as a JSON object (answering
 * 400 otherwise) and, holding the server's lock, sends any path containing /inapp/ to the message
 * endpoints and the path / to the record store. Records are kept per pak value in arrival order; a
 * deleteUser event whose attributes set deleteUser is not stored but removes every record kept
 * under that pak with the same pid. failNext makes the next count valid posts fail with the chosen
 * status without storing them. The in-app endpoints track, per pak/pid pair, which message ids
 * getmessage/ has returned, so count/ and newUnFetched/ report only the others.
 */
public class AnalyticsServer {

    /** One record as the client posted it. */
    public static class Record {
        public final String className;
        public final JSONObject body;

        Record(String className, JSONObject body) {
            this.className = className;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final JSONArray messages;
    private final Map<String, List<Record>> recordsByAppKey = new HashMap<>();
    private final Map<String, Set<String>> fetchedByInstance = new HashMap<>();
    private int failStatus;
    private int failCount;

    public AnalyticsServer(int port, JSONArray messages) throws IOException {
        this.messages = messages;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
    }

    public static JSONArray readMessages(File file) throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getJSONArray("messages");
    }

    public void start() {
        server.start();
        System.out.println("[server] listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    public void stop() {
        server.stop(0);
    }

    /** The records kept for an app key, oldest first. */
    public synchronized List<Record> records(String appKey) {
        List<Record> kept = recordsByAppKey.get(appKey);
        return kept == null ? new ArrayList<Record>() : new ArrayList<>(kept);
    }

    /** The next count record posts are answered with the given status, and not kept. */
    public synchronized void failNext(int status, int count) {
        failStatus = status;
        failCount = count;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String text = readBody(exchange.getRequestBody());
        JSONObject body;
        try {
            body = new JSONObject(text);
        } catch (JSONException e) {
            answer(exchange, 400, "{\"code\":400,\"error\":\"The body is not a JSON object.\"}");
            return;
        }
        try {
            synchronized (this) {
                if (path.contains("/inapp/")) {
                    handleInApp(exchange, path.substring(path.indexOf("/inapp/") + "/inapp/".length()), body);
                } else if (path.equals("/")) {
                    handleRecord(exchange, exchange.getRequestHeaders().getFirst("t"), body);
                } else {
                    answer(exchange, 404, error(404, "No endpoint " + path));
                }
            }
        } catch (JSONException e) {
            answer(exchange, 500, "{\"code\":500,\"error\":\"Server error\"}");
        }
    }

    private void handleRecord(HttpExchange exchange, String className, JSONObject body) throws IOException, JSONException {
        String appKey = body.optString("pak");
        if (className == null || className.isEmpty() || appKey.isEmpty()) {
            answer(exchange, 400, error(400, "A record needs its class in header t and its app key in pak."));
            return;
        }
        if (failCount > 0) {
            failCount--;
            answer(exchange, failStatus, error(failStatus, "Failing as asked."));
            return;
        }
        System.out.println("[server] " + appKey + " " + className + " " + body);
        List<Record> kept = recordsByAppKey.get(appKey);
        if (kept == null) {
            kept = new ArrayList<>();
            recordsByAppKey.put(appKey, kept);
        }
        JSONObject attributes = body.optJSONObject("attributes");
        if ("deleteUser".equals(body.optString("event")) && attributes != null && attributes.optBoolean("deleteUser")) {
            String instance = body.optString("pid");
            for (Iterator<Record> it = kept.iterator(); it.hasNext(); ) {
                if (instance.equals(it.next().body.optString("pid"))) {
                    it.remove();
                }
            }
            System.out.println("[server] deleted the records of " + instance);
        } else {
            kept.add(new Record(className, body));
        }
        answer(exchange, 200, new JSONObject().put("status", "ok").toString());
    }

    private void handleInApp(HttpExchange exchange, String endpoint, JSONObject body) throws IOException, JSONException {
        String instance = body.optString("pak") + "/" + body.optString("pid");
        Set<String> fetched = fetchedByInstance.get(instance);
        if (fetched == null) {
            fetched = new HashSet<>();
            fetchedByInstance.put(instance, fetched);
        }
        JSONArray headers = new JSONArray();
        int unfetched = 0;
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.getJSONObject(i);
            String mid = message.getString("mid");
            if (endpoint.equals("getmessage/") && mid.equals(body.optString("mid"))) {
                fetched.add(mid);
                answer(exchange, 200, new JSONObject().put("message", message).toString());
                return;
            }
            boolean isNew = !fetched.contains(mid);
            if (isNew) {
                unfetched++;
            }
            if (endpoint.equals("getInAppMessages") || (endpoint.equals("newUnFetched/") && isNew)) {
                headers.put(new JSONObject().put("mid", mid).put("cid", message.getString("cid")).put("title", message.getString("title")));
            }
        }
        switch (endpoint) {
            case "count/":
                answer(exchange, 200, new JSONObject().put("count", unfetched).toString());
                break;
            case "newUnFetched/":
            case "getInAppMessages":
                answer(exchange, 200, new JSONObject().put("messages", headers).toString());
                break;
            case "getmessage/":
                answer(exchange, 404, error(404, "No message " + body.optString("mid")));
                break;
            default:
                answer(exchange, 404, error(404, "No in-app endpoint " + endpoint));
        }
    }

    private static String error(int code, String message) throws JSONException {
        return new JSONObject().put("code", code).put("error", message).toString();
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, read);
        }
        return bytes.toString("UTF-8");
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** Runs the server on its own: [port] [messages file]. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 47613;
        File file = new File(args.length > 1 ? args[1] : "stubs/server/inapp-messages.json");
        new AnalyticsServer(port, readMessages(file)).start();
    }
}
