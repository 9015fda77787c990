/*
 * Stand-in for the app's backend, which can't be had: a small HTTP server (JDK
 * com.sun.net.httpserver + Gson) that keeps its state from the requests it gets.
 *
 *   POST <any path>  JSON {"function","args","kwargs"} with the Auth-Token header: the app's RPCs
 *                    (api_v1, and the same calls the upload helpers post to their upload hosts).
 *                    Answers {"result":true,"body":...}, or a refusal: HTTP 406 with
 *                    {"result":false,"message":{"code":n,"message":"..."}} (404 = bad session).
 *   POST <any path>  multipart/form-data: the S3-style form upload of audio/video (answers 204).
 *   PUT  /image_upload, /avatar_upload  JPEG body (Conversation-ID header: a group's avatar).
 *   GET  /media/<file>  the uploaded files, at the host and path put in the replies.
 *
 * The RPCs live in AccountRpcs, SocialRpcs, SchoolRpcs, PostRpcs, MessageRpcs and MediaRpcs; the
 * state in Store. Schools are seeded from the app's asset slist (system property
 * stubserver.schools, else src/main/assets/slist under the working directory, when present).
 *
 * Use: StubServer.start(0) in tests (a free loopback port), baseUrl() is the API base the app's
 * Utility stand-in must return; java stubserver.StubServer [port] runs it alone (default 8080).
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubServer {
    private final HttpServer server;
    private final ExecutorService executor;
    private final Store store;
    private final Map<String, Rpc.Handler> rpcs = new HashMap<>();
    private final List<JsonObject> received = Collections.synchronizedList(new ArrayList<JsonObject>());
    private volatile String minimumAndroidVersion;

    private StubServer(HttpServer server, ExecutorService executor, Store store) {
        this.server = server;
        this.executor = executor;
        this.store = store;
        AccountRpcs.register(rpcs);
        SocialRpcs.register(rpcs);
        SchoolRpcs.register(rpcs);
        PostRpcs.register(rpcs);
        MessageRpcs.register(rpcs);
        MediaRpcs.register(rpcs);
    }

    /** Starts a server on the loopback port (0 = a free one). */
    public static StubServer start(int port) {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            Path mediaDir = Files.createTempDirectory("stubserver-media");
            Store store = new Store(mediaDir);
            String schools = System.getProperty("stubserver.schools");
            store.loadSchools(schools != null ? Paths.get(schools) : Paths.get("src", "main", "assets", "slist"));
            ExecutorService executor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stubserver");
                t.setDaemon(true);
                return t;
            });
            StubServer stub = new StubServer(http, executor, store);
            store.mediaHost = "127.0.0.1:" + http.getAddress().getPort();
            http.createContext("/", stub::handle);
            http.setExecutor(executor);
            http.start();
            return stub;
        } catch (IOException e) {
            throw new IllegalStateException("stub server could not start on port " + port, e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /**
     * The oldest app version still served: RPCs from an older "User-Agent: Android/<version>" are
     * answered with HTTP 426 (Upgrade Required). null (the default) serves every version.
     */
    public void requireAndroidVersion(String version) {
        minimumAndroidVersion = version;
    }

    private boolean isOutdated(String userAgent) {
        String min = minimumAndroidVersion;
        if (min == null || userAgent == null || !userAgent.startsWith("Android/")) {
            return false;
        }
        String[] have = userAgent.substring("Android/".length()).split("\\.");
        String[] need = min.split("\\.");
        for (int i = 0; i < Math.max(have.length, need.length); i++) {
            int h = i < have.length ? versionPart(have[i]) : 0;
            int n = i < need.length ? versionPart(need[i]) : 0;
            if (h != n) {
                return h < n;
            }
        }
        return false;
    }

    private static int versionPart(String part) {
        try {
            return Integer.parseInt(part.replaceAll("\\D.*$", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The API base the app appends api_v1, image_upload and avatar_upload to. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** Stops the server and deletes the uploaded files it kept. */
    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        try (java.util.stream.Stream<Path> files = Files.list(store.mediaDir)) {
            files.forEach(f -> f.toFile().delete());
            Files.deleteIfExists(store.mediaDir);
        } catch (IOException e) {
            // left for the system's temp cleanup
        }
    }

    /**
     * What the server has received, oldest first: each RPC as {"function","args","kwargs","uid",
     * "gcm_token"} (uid of the session, or null; the GCM-Token header, or null) and each upload
     * as {"upload": path, "uid", "status"}.
     */
    public List<JsonObject> received() {
        synchronized (received) {
            List<JsonObject> copy = new ArrayList<>();
            for (JsonObject o : received) {
                copy.add(o.deepCopy());
            }
            return copy;
        }
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StubServer stub = start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(stub::stop));
        System.out.println("stub server running at " + stub.baseUrl() + " (" + stub.store.schools.size()
                + " schools); stop with Ctrl-C");
        Thread.currentThread().join();
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
            String path = exchange.getRequestURI().getPath();
            String contentType = header(exchange, "Content-Type");
            if ("GET".equals(method) || "HEAD".equals(method)) {
                serveFile(exchange, path);
            } else if ("PUT".equals(method) && (path.endsWith("/image_upload") || path.endsWith("/avatar_upload"))) {
                putPicture(exchange, path.endsWith("/avatar_upload"));
            } else if ("POST".equals(method) && contentType != null
                    && contentType.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
                formUpload(exchange, contentType);
            } else if ("POST".equals(method)) {
                rpc(exchange);
            } else {
                send(exchange, 405, "text/plain", "method not allowed".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private void rpc(HttpExchange exchange) throws IOException {
        JsonObject request;
        try {
            JsonElement parsed = JsonParser.parseString(new String(readBody(exchange), StandardCharsets.UTF_8));
            request = parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
        } catch (JsonParseException e) {
            request = null;
        }
        if (request == null || !request.has("function") || request.get("function").isJsonNull()) {
            sendJson(exchange, 400, refusal(Rpc.BAD_ARGUMENT, "Expected a JSON body {function, args, kwargs}"));
            return;
        }
        String function = request.get("function").getAsString();
        JsonArray args = request.has("args") && request.get("args").isJsonArray() ? request.getAsJsonArray("args") : null;
        JsonObject kwargs = request.has("kwargs") && request.get("kwargs").isJsonObject() ? request.getAsJsonObject("kwargs") : null;
        String token = header(exchange, "Auth-Token");
        JsonObject record = Store.obj("function", function, "args", args != null ? args.deepCopy() : new JsonArray(),
                "kwargs", kwargs != null ? kwargs.deepCopy() : new JsonObject());
        Rpc.Handler handler = rpcs.get(function);
        int status;
        JsonObject reply;
        synchronized (store) {
            Rpc.Call call = new Rpc.Call(store, function, args, kwargs, token);
            Store.User user = call.optUser();
            record.add("uid", user != null ? new com.google.gson.JsonPrimitive(user.uid) : JsonNull.INSTANCE);
            try {
                if (isOutdated(header(exchange, "User-Agent"))) {
                    throw new Rpc.Refusal(426, 426, "Please update the app to the latest version");
                }
                if (handler == null) {
                    throw new Rpc.Refusal(Rpc.BAD_ARGUMENT, "Unknown function " + function);
                }
                JsonElement body = handler.handle(call);
                reply = Store.obj("result", true, "body", body != null ? body : JsonNull.INSTANCE);
                status = 200;
            } catch (Rpc.Refusal r) {
                reply = refusal(r.code, r.getMessage());
                status = r.status;
            }
        }
        record.addProperty("status", status);
        record.addProperty("gcm_token", header(exchange, "GCM-Token"));
        received.add(record);
        sendJson(exchange, status, reply);
    }

    private void putPicture(HttpExchange exchange, boolean avatar) throws IOException {
        byte[] jpeg = readBody(exchange);
        String token = header(exchange, "Auth-Token");
        String conversation = header(exchange, "Conversation-ID");
        int status;
        JsonObject reply;
        synchronized (store) {
            try {
                JsonElement body = avatar ? MediaRpcs.avatarUpload(store, token, conversation, jpeg)
                        : MediaRpcs.imageUpload(store, token, jpeg);
                reply = Store.obj("result", true, "body", body);
                status = 200;
            } catch (Rpc.Refusal r) {
                reply = refusal(r.code, r.getMessage());
                status = r.status;
            }
            Store.User user = token != null ? store.userForToken(token) : null;
            received.add(Store.obj("upload", exchange.getRequestURI().getPath(), "uid", user != null ? user.uid : null,
                    "conversation_id", conversation, "bytes", jpeg.length, "status", status));
        }
        sendJson(exchange, status, reply);
    }

    private void formUpload(HttpExchange exchange, String contentType) throws IOException {
        Map<String, byte[]> fields = MediaRpcs.parseMultipart(readBody(exchange), contentType);
        int status;
        synchronized (store) {
            status = MediaRpcs.formUpload(store, fields);
            byte[] key = fields.get("key");
            received.add(Store.obj("upload", exchange.getRequestURI().getPath(),
                    "key", key != null ? new String(key, StandardCharsets.UTF_8) : null,
                    "bytes", fields.containsKey("file") ? fields.get("file").length : 0, "status", status));
        }
        if (status == 204) {
            exchange.sendResponseHeaders(204, -1);
        } else {
            send(exchange, status, "application/xml",
                    "<Error><Code>AccessDenied</Code><Message>Invalid upload</Message></Error>".getBytes(StandardCharsets.UTF_8));
        }
    }

    private void serveFile(HttpExchange exchange, String path) throws IOException {
        if (path.startsWith("/media/") && path.indexOf('/', "/media/".length()) < 0 && !path.contains("..")) {
            String name = path.substring("/media/".length());
            Path file = store.mediaDir.resolve(name);
            if (!name.isEmpty() && Files.isRegularFile(file)) {
                String type;
                synchronized (store) {
                    type = MediaRpcs.contentTypeOf(store, name);
                }
                send(exchange, 200, type, Files.readAllBytes(file));
                return;
            }
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (path.equals("/")) {
            send(exchange, 200, "text/plain", "Schoolmates stub server\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    private static JsonObject refusal(int code, String message) {
        return Store.obj("result", false, "message", Store.obj("code", code, "message", message));
    }

    private static String header(HttpExchange exchange, String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    private static byte[] readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static void sendJson(HttpExchange exchange, int status, JsonObject reply) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        boolean head = "HEAD".equalsIgnoreCase(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, head ? -1 : body.length);
        if (!head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
