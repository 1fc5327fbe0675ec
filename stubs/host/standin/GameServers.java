/*
 * A plain stand-in for the game's servers, for tests on this host. It is NOT the real thing: the
 * game's servers are not rebuilt here. It answers only the calls the app's own code makes, over
 * HTTPS on 127.0.0.1:443, for the three names the code uses:
 *   https://webapp.example/      static files (dmweb-release.json when present, the APK update
 *                                information android/dmweb-update.json and the APK it names)
 *   https://widget-api.example/  the widget API: heartbeat, pet state, pet actions, pending invitation
 *   https://assets.example/      images by path, with ETag / Last-Modified and 304 answers
 * Its data lives in stubs/servers/ (system property stub.data). start() copies that folder to
 * <stub.dir>/servers (reset() copies it afresh) and serves and changes only that copy, so a test
 * changes the stand-in's state by editing files there (see dir()). stubs/setup.sh makes the hosts
 * file and the key stores it uses.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public final class GameServers {
    private static final char[] PASSWORD = "changeit".toCharArray();
    /**
     * Robolectric loads this class once per sandbox class loader, so a static field cannot tell
     * whether the port is already served in this JVM: a system property does, and the interned
     * string literal below is one lock for the whole JVM.
     */
    private static final String STARTED = "standin.started";
    private static final String JVM_LOCK = "standin.GameServers.start";

    private GameServers() {
    }

    /** Starts the stand-in once per JVM, with a fresh copy of the data; later calls do nothing. */
    public static void start() {
        synchronized (JVM_LOCK) {
            if (System.getProperty(STARTED) != null) return;
            try {
                reset();
                // The TLS context comes first: if it fails, port 443 was never taken.
                HttpsConfigurator tls = new HttpsConfigurator(sslContext());
                HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
                server.setHttpsConfigurator(tls);
                // One daemon thread handles every request, so state changes never overlap.
                server.setExecutor(Executors.newSingleThreadExecutor(task -> {
                    Thread thread = new Thread(task, "standin-game-servers");
                    thread.setDaemon(true);
                    return thread;
                }));
                server.createContext("/", GameServers::handle);
                server.start();
                System.setProperty(STARTED, "true");
            } catch (IOException error) {
                throw new UncheckedIOException(error);
            } catch (Exception error) {
                throw new IllegalStateException("Stand-in game servers did not start", error);
            }
        }
    }

    /** The working copy the stand-in serves and changes: one folder per host name. */
    public static Path dir() {
        return stubDir().resolve("servers");
    }

    /** Replaces the working copy with a fresh copy of the tracked data (stub.data). */
    public static void reset() throws IOException {
        Path source = Paths.get(System.getProperty("stub.data", "stubs/servers")).toAbsolutePath();
        Path target = dir();
        Files.createDirectories(target.getParent());
        if (Files.exists(target)) {
            try (Stream<Path> files = Files.walk(target)) {
                for (Path path : (Iterable<Path>) files.sorted(Comparator.reverseOrder())::iterator) {
                    Files.delete(path);
                }
            }
        }
        try (Stream<Path> files = Files.walk(source)) {
            for (Path path : (Iterable<Path>) files::iterator) {
                Files.copy(path, target.resolve(source.relativize(path).toString()),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private static Path stubDir() {
        return Paths.get(System.getProperty("stub.dir", "target/stub-servers")).toAbsolutePath();
    }

    /**
     * Under Robolectric, Conscrypt is the first security provider and the JDK's TLS classes fail
     * to initialise (its EC parameters reject the binary curves they list). One engine made while
     * Conscrypt is briefly removed initialises them with the JDK's providers, for good.
     */
    private static SSLContext sslContext() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        Path keystore = stubDir().resolve("keystore.p12");
        if (!Files.isRegularFile(keystore)) {
            throw new IllegalStateException("No " + keystore + ": run bash stubs/setup.sh " + stubDir());
        }
        try (InputStream in = Files.newInputStream(keystore)) {
            keys.load(in, PASSWORD);
        }
        Provider conscrypt = Security.getProvider("Conscrypt");
        int position = Arrays.asList(Security.getProviders()).indexOf(conscrypt) + 1;
        if (conscrypt != null) Security.removeProvider(conscrypt.getName());
        try {
            KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            factory.init(keys, PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
            context.init(factory.getKeyManagers(), null, null);
            context.createSSLEngine().setUseClientMode(false);
            return context;
        } finally {
            if (conscrypt != null) Security.insertProviderAt(conscrypt, position);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host"))
                    .replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            switch (host) {
                case "widget-api.example" -> widgetApi(exchange);
                case "webapp.example", "assets.example" -> staticFile(exchange, dir().resolve(host));
                default -> sendJson(exchange, 404, error("unknown host"));
            }
        } catch (Exception failure) {
            byte[] body = String.valueOf(failure).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(500, body.length);
            exchange.getResponseBody().write(body);
        } finally {
            exchange.close();
        }
    }

    // ---- webapp.example and assets.example: files by path, revalidated by ETag / Last-Modified.

    private static final DateTimeFormatter HTTP_DATE = DateTimeFormatter.RFC_1123_DATE_TIME;

    private static void staticFile(HttpExchange exchange, Path root) throws Exception {
        if (!exchange.getRequestMethod().equals("GET")) {
            sendJson(exchange, 405, error("only GET"));
            return;
        }
        Path file = root.resolve(exchange.getRequestURI().getPath().replaceFirst("^/+", "")).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            sendJson(exchange, 404, error("no such file"));
            return;
        }
        byte[] body = Files.readAllBytes(file);
        String etag = "\"" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(body), 0, 8) + "\"";
        Instant modified = Files.getLastModifiedTime(file).toInstant().truncatedTo(ChronoUnit.SECONDS);
        var headers = exchange.getResponseHeaders();
        headers.set("ETag", etag);
        headers.set("Last-Modified", HTTP_DATE.format(ZonedDateTime.ofInstant(modified, ZoneOffset.UTC)));
        if (notModified(exchange, etag, modified)) {
            exchange.sendResponseHeaders(304, -1);
            return;
        }
        headers.set("Content-Type", contentType(file.getFileName().toString()));
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    /** If-None-Match, when sent, decides alone; otherwise If-Modified-Since does. */
    private static boolean notModified(HttpExchange exchange, String etag, Instant modified) {
        String ifNoneMatch = exchange.getRequestHeaders().getFirst("If-None-Match");
        if (ifNoneMatch != null) {
            for (String tag : ifNoneMatch.split(",")) {
                String plain = tag.trim().replaceFirst("^W/", "");
                if (plain.equals("*") || plain.equals(etag)) return true;
            }
            return false;
        }
        String ifModifiedSince = exchange.getRequestHeaders().getFirst("If-Modified-Since");
        if (ifModifiedSince == null) return false;
        try {
            return !modified.isAfter(ZonedDateTime.parse(ifModifiedSince.trim(), HTTP_DATE).toInstant());
        } catch (Exception unparsable) {
            return false;
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".json")) return "application/json; charset=utf-8";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".apk")) return "application/vnd.android.package-archive";
        return "application/octet-stream";
    }

    // ---- widget-api.example: the session (session.json: token, owning device id, pet id), the pet
    // (pet.json: petId and state) and the pending invitation (invitation.json, absent for none).

    private static void widgetApi(HttpExchange exchange) throws Exception {
        Path data = dir().resolve("widget-api.example");
        JSONObject session = readJson(data.resolve("session.json"));
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        String deviceId = exchange.getRequestHeaders().getFirst("X-DMWeb-Device-Id");
        if (!authorization.startsWith("Bearer ")) {
            sendJson(exchange, 401, error("missing bearer token"));
            return;
        }
        if (deviceId == null || deviceId.isBlank()) {
            sendJson(exchange, 400, error("missing device id"));
            return;
        }
        if (!authorization.substring("Bearer ".length()).trim().equals(session.getString("token"))) {
            sendJson(exchange, 404, error("unknown session"));
            return;
        }
        boolean inAnotherDevice = !deviceId.equals(session.getString("deviceId"));
        JSONObject body = new JSONObject();
        if (exchange.getRequestMethod().equals("POST")) {
            try {
                body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            } catch (JSONException notAnObject) {
                sendJson(exchange, 400, error("the body is not a JSON object"));
                return;
            }
        }
        String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        switch (route) {
            case "POST /api/device-sessions/mobile/heartbeat" -> sendJson(exchange, 200, new JSONObject()
                    .put("session", new JSONObject()
                            .put("petId", session.getLong("petId"))
                            .put("inAnotherDevice", inAnotherDevice)));
            case "GET /api/widget/pet" -> sendJson(exchange, 200, readJson(data.resolve("pet.json")));
            case "POST /api/widget/pet/actions" -> {
                if (inAnotherDevice) {
                    sendJson(exchange, 409, error("the pet is in another device"));
                } else {
                    act(exchange, data.resolve("pet.json"), body.optString("action", ""));
                }
            }
            case "GET /api/battle/invitations/pending" -> {
                Path invitation = data.resolve("invitation.json");
                sendJson(exchange, 200, Files.exists(invitation)
                        ? readJson(invitation) : new JSONObject().put("invitation", JSONObject.NULL));
            }
            default -> sendJson(exchange, 404, error("not found"));
        }
    }

    /**
     * Applies a care action to the held state and saves it. The answer carries the new state with
     * the action's look laid over it (cleaning wave, eating, refusing) and a result whose
     * presentation tells how long that look plays before the app fetches the plain state again.
     */
    private static void act(HttpExchange exchange, Path petFile, String action) throws Exception {
        JSONObject pet = readJson(petFile);
        JSONObject state = pet.getJSONObject("state");
        JSONObject look = new JSONObject();
        String message;
        int durationMs;
        switch (action) {
            case "clean" -> {
                state.put("poopCount", 0);
                look.put("isCleaning", true);
                message = "Cleaned up";
                durationMs = 1500;
            }
            case "toggle-sleep" -> {
                boolean sleeping = !state.optBoolean("isSleeping", false);
                state.put("isSleeping", sleeping).put("lightsOn", !sleeping);
                message = sleeping ? "Lights off" : "Lights on";
                durationMs = 800;
            }
            case "heal" -> {
                message = state.optBoolean("isSick", false) ? "Healed" : "Not sick";
                state.put("isSick", false);
                durationMs = 1000;
            }
            case "feed-meat", "feed-protein" -> {
                boolean meat = action.equals("feed-meat");
                String meter = meat ? "hunger" : "strength";
                int value = state.optInt(meter, 0);
                if (value >= 4) {
                    look.put("currentAction", "REFUSE");
                    message = "Full";
                } else {
                    state.put(meter, value + 1).put("weight", state.optInt("weight", 0) + (meat ? 1 : 2));
                    look.put("currentAction", "EATING").put("foodType", meat ? "MEAT" : "PROTEIN");
                    message = meat ? "Ate meat" : "Ate protein";
                }
                durationMs = 1800;
            }
            default -> {
                sendJson(exchange, 400, error("unknown action"));
                return;
            }
        }
        Files.writeString(petFile, pet.toString(2));
        JSONObject shown = new JSONObject(state.toString());
        for (Iterator<String> keys = look.keys(); keys.hasNext(); ) {
            String key = keys.next();
            shown.put(key, look.get(key));
        }
        sendJson(exchange, 200, new JSONObject()
                .put("petId", pet.getLong("petId"))
                .put("state", shown)
                .put("result", new JSONObject()
                        .put("action", action)
                        .put("message", message)
                        .put("presentation", new JSONObject().put("durationMs", durationMs))));
    }

    private static JSONObject readJson(Path file) throws Exception {
        return new JSONObject(Files.readString(file));
    }

    private static JSONObject error(String message) throws JSONException {
        return new JSONObject().put("error", message);
    }

    private static void sendJson(HttpExchange exchange, int code, JSONObject json) throws IOException {
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }
}
