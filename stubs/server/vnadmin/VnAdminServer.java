/*
 * VnAdminServer: a stand-in for the VN Admin server (public-api.php), the back-end of
 * VN Training, used by the app's tests and by the start command.
 *
 * HTTPS only, with a self-signed certificate for localhost / 127.0.0.1 made at start
 * (clientSocketFactory() trusts it; JVM-wide SSL defaults are never touched). State is
 * seeded from a small JSON file (stubs/server/seed.json) and kept in memory; every answer
 * is computed from that state and the request. Only the actions the app calls exist.
 *
 * Run: java -cp <classes>:<android-all jar (org.json)> vnadmin.VnAdminServer [seed.json] [port]
 */
package vnadmin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

public final class VnAdminServer {
    private static final Pattern CODE_FORMAT = Pattern.compile("^VN-\\d{5}-[A-HJ-NP-Z]{2}$");
    private static final String JSON_TYPE = "application/json; charset=utf-8";
    private static final String API_PATH = "/public-api.php";
    private static final String DOWNLOADS = "/downloads/";
    private static final int BRIDGE_OFFLINE_DAYS = 14;

    /** An error answer: HTTP status plus the Spanish message shown by the app. */
    private static final class ApiError extends RuntimeException {
        final int status;
        ApiError(int status, String message) { super(message); this.status = status; }
    }

    /** An activation code and the access it grants. */
    private static final class Code {
        JSONObject user;
        String status;
        Instant expiresAt;  // null: never expires
        int offlineDays;
        String deviceKey;   // bound at first activation
        String token;       // current token; activating again replaces it
    }

    /** A training token: issued by training-activate (code set) or training.bridge (code null). */
    private static final class Token {
        final JSONObject user;
        final Code code;
        String deviceKey;   // bridge tokens are bound to the first device that uses them
        Token(JSONObject user, Code code, String deviceKey) { this.user = user; this.code = code; this.deviceKey = deviceKey; }
    }

    private static final class Session {
        final String userId;
        Session(String userId) { this.userId = userId; }
        JSONObject meta = new JSONObject();
        final TreeMap<Long, JSONObject> points = new TreeMap<>();
        boolean finalized;
    }

    private final String serverVersion;
    private final boolean embeddedTraining;
    private final int recoveryVersion;
    private final Map<String, Code> codes = new LinkedHashMap<>();
    private final JSONObject masterTokens;  // master token -> user id
    private final List<JSONObject> routes = new ArrayList<>();
    private final JSONObject release;       // null when the seed has none
    private final byte[] releaseBytes;
    private final String releaseSha256;
    private final Map<String, Token> tokens = new HashMap<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final List<JSONObject> requests = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();

    private HttpsServer server;
    private ExecutorService executor;
    private SSLContext clientContext;

    private VnAdminServer(JSONObject seed) throws Exception {
        serverVersion = seed.getString("serverVersion");
        JSONObject caps = seed.optJSONObject("capabilities");
        embeddedTraining = caps != null && caps.optBoolean("embeddedTraining", false);
        recoveryVersion = seed.optInt("recoveryVersion", 0);
        JSONObject seedCodes = seed.getJSONObject("codes");
        for (Iterator<String> it = seedCodes.keys(); it.hasNext(); ) {
            String key = it.next();
            JSONObject c = seedCodes.getJSONObject(key);
            Code code = new Code();
            code.user = c.getJSONObject("user");
            code.status = c.optString("status", "active");
            String expires = str(c, "expiresAt");
            code.expiresAt = expires == null ? null : Instant.parse(expires);
            code.offlineDays = c.optInt("offlineDays", 7);
            codes.put(key, code);
        }
        JSONObject masters = seed.optJSONObject("masterTokens");
        masterTokens = masters == null ? new JSONObject() : masters;
        JSONArray seedRoutes = seed.getJSONArray("routes");
        for (int i = 0; i < seedRoutes.length(); i++) routes.add(seedRoutes.getJSONObject(i));
        release = seed.optJSONObject("release");
        releaseBytes = release == null ? null : release.getString("content").getBytes(StandardCharsets.UTF_8);
        releaseSha256 = release == null ? null
                : HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(releaseBytes));
    }

    // ---------------------------------------------------------------- lifecycle

    public static VnAdminServer start(Path seedFile, int port) {
        try {
            return start(Files.readString(seedFile, StandardCharsets.UTF_8), port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static VnAdminServer start(String seedJson, int port) {
        try {
            VnAdminServer s = new VnAdminServer(new JSONObject(seedJson));
            s.listen(port);
            return s;
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid seed: " + e.getMessage(), e);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot start VN Admin replacement", e);
        }
    }

    private void listen(int port) throws Exception {
        char[] password = randomHex(12).toCharArray();
        KeyStore keys = selfSignedKeyStore(password);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(kmf.getKeyManagers(), null, null);

        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        trust.load(null, null);
        trust.setCertificateEntry("vnadmin", keys.getCertificate("vnadmin"));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, tmf.getTrustManagers(), null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "vnadmin-http");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Runs the JDK's keytool to make a self-signed certificate for localhost / 127.0.0.1. */
    private static KeyStore selfSignedKeyStore(char[] password) throws Exception {
        Path dir = Files.createTempDirectory("vnadmin-tls");
        Path file = dir.resolve("server.p12");
        try {
            String pw = new String(password);
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                    "-genkeypair", "-alias", "vnadmin", "-keyalg", "RSA", "-keysize", "2048",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "365",
                    "-storetype", "PKCS12", "-keystore", file.toString(), "-storepass", pw, "-keypass", pw,
                    "-noprompt").redirectErrorStream(true).start();
            String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) throw new IllegalStateException("keytool failed: " + output);
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(file)) {
                ks.load(in, password);
            }
            return ks;
        } finally {
            Files.deleteIfExists(file);
            Files.deleteIfExists(dir);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String apiUrl() {
        return "https://localhost:" + port() + API_PATH;
    }

    /** Trusts this server's certificate only; for HttpsURLConnection.setDefaultSSLSocketFactory. */
    public SSLSocketFactory clientSocketFactory() {
        return clientContext.getSocketFactory();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // ---------------------------------------------------------------- admin operations (tests)

    /** What an operator does in VN Admin: the activation of this code becomes "revoked". */
    public synchronized void revoke(String code) {
        Code c = codes.get(code);
        if (c == null) throw new IllegalArgumentException("Unknown code " + code);
        c.status = "revoked";
    }

    /** Access requests received by training-request, oldest first. */
    public synchronized List<JSONObject> accessRequests() {
        return new ArrayList<>(requests);
    }

    /** A stored session: the synced fields, points (by sequence), pointCount, finalized, userId; or null. */
    public synchronized JSONObject storedSession(String id) {
        Session s = sessions.get(id);
        if (s == null) return null;
        try {
            return activity(s).put("finalized", s.finalized).put("userId", s.userId);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String type = JSON_TYPE;
        byte[] out;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath();
            if (path.startsWith(DOWNLOADS)) {
                need(ex, "GET");
                out = download(path.substring(DOWNLOADS.length()));
                type = "application/vnd.android.package-archive";
            } else if (path.equals(API_PATH)) {
                out = dispatch(ex, query(ex.getRequestURI().getRawQuery()), body).toString()
                        .getBytes(StandardCharsets.UTF_8);
            } else {
                throw new ApiError(404, "Recurso no encontrado.");
            }
        } catch (ApiError e) {
            status = e.status;
            out = error(e.getMessage());
        } catch (RuntimeException | JSONException e) {
            status = 500;
            out = error("Error interno del servidor.");
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private synchronized JSONObject dispatch(HttpExchange ex, Map<String, String> q, byte[] body)
            throws JSONException {
        String action = q.getOrDefault("action", "");
        switch (action) {
            case "health":
                need(ex, "GET");
                return new JSONObject().put("ok", true).put("version", serverVersion)
                        .put("capabilities", new JSONObject().put("embeddedTraining", embeddedTraining));
            case "training-activate":
                need(ex, "POST");
                return activate(json(body));
            case "training-request":
                need(ex, "POST");
                return accessRequest(json(body));
            case "training-catalog":
                need(ex, "GET");
                Token t = auth(ex, q);
                return new JSONObject().put("targets", targets()).put("activation", activation(t));
            case "training-route":
                need(ex, "GET");
                auth(ex, q);
                return route(q.get("route_id"), "1".equals(q.get("include_altitude")));
            case "training-session-sync":
                need(ex, "POST");
                return sync(auth(ex, q), json(body));
            case "training-history":
                need(ex, "GET");
                return history(auth(ex, q));
            case "training-distribution":
                need(ex, "GET");
                return distribution();
            case "training.bridge":
                if (!embeddedTraining) break;
                need(ex, "POST");
                if (body.length > 0) json(body);
                return bridge(ex);
            default:
                break;
        }
        throw new ApiError(404, "Acción no disponible.");
    }

    // ---------------------------------------------------------------- actions

    private JSONObject activate(JSONObject b) throws JSONException {
        String raw = str(b, "code");
        String codeText = raw == null ? "" : raw.trim().toUpperCase();
        String deviceKey = str(b, "deviceKey");
        if (!CODE_FORMAT.matcher(codeText).matches()) throw new ApiError(400, "El código no tiene un formato válido.");
        if (deviceKey == null || deviceKey.isBlank()) throw new ApiError(400, "Falta el identificador del teléfono.");
        Code code = codes.get(codeText);
        if (code == null) throw new ApiError(404, "Código no encontrado. Revísalo con tu guía.");
        checkUsable(code);
        if (code.deviceKey != null && !code.deviceKey.equals(deviceKey)) {
            throw new ApiError(409, "Este código ya está activado en otro teléfono.");
        }
        code.deviceKey = deviceKey;
        if (code.token != null) tokens.remove(code.token);
        Token t = new Token(code.user, code, deviceKey);
        code.token = issue(t);
        return grant(code.token, t);
    }

    private JSONObject bridge(HttpExchange ex) throws JSONException {
        String master = bearer(ex, "X-VN-Token");
        String userId = master == null ? null : masterTokens.optString(master, null);
        JSONObject user = userId == null ? null : findUser(userId);
        if (user == null) throw new ApiError(401, "Sesión de Master no válida.");
        Token t = new Token(user, null, null);
        return grant(issue(t), t);
    }

    private JSONObject grant(String token, Token t) throws JSONException {
        return new JSONObject().put("token", token).put("user", new JSONObject(t.user.toString()))
                .put("activation", activation(t)).put("targets", targets());
    }

    private JSONObject accessRequest(JSONObject b) throws JSONException {
        String name = str(b, "name");
        String whatsapp = str(b, "whatsapp");
        if (name == null || name.isBlank() || whatsapp == null || whatsapp.isBlank()) {
            throw new ApiError(400, "Ingresa tu nombre y WhatsApp.");
        }
        String group = str(b, "groupName");
        requests.add(new JSONObject().put("name", name.trim()).put("whatsapp", whatsapp.trim())
                .put("groupName", group == null ? JSONObject.NULL : group.trim())
                .put("receivedAt", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()));
        return new JSONObject().put("ok", true);
    }

    private JSONObject route(String routeId, boolean withAltitude) throws JSONException {
        JSONObject r = routes.stream().filter(x -> x.optString("id").equals(routeId)).findFirst()
                .orElseThrow(() -> new ApiError(404, "Ruta no encontrada."));
        JSONArray in = r.getJSONArray("points");
        JSONArray out = new JSONArray();
        for (int i = 0; i < in.length(); i++) {
            JSONArray p = in.getJSONArray(i);
            JSONObject point = new JSONObject().put("lat", p.getDouble(0)).put("lon", p.getDouble(1));
            if (withAltitude && p.length() > 2 && !p.isNull(2)) point.put("altitudeM", p.getDouble(2));
            out.put(point);
        }
        return new JSONObject().put("points", out);
    }

    private JSONObject sync(Token t, JSONObject b) throws JSONException {
        String id = str(b, "id");
        if (id == null || id.isBlank()) throw new ApiError(400, "Falta el identificador de la actividad.");
        String userId = t.user.getString("id");
        Session s = sessions.get(id);
        if (s != null && !s.userId.equals(userId)) throw new ApiError(409, "La actividad pertenece a otra cuenta.");
        JSONArray points = b.has("points") && !b.isNull("points") ? b.optJSONArray("points") : new JSONArray();
        if (points == null) throw new ApiError(400, "Solicitud no válida.");
        int offset = b.optInt("pointOffset", 0);
        Map<Long, JSONObject> chunk = new LinkedHashMap<>();
        for (int i = 0; i < points.length(); i++) {
            JSONObject p = points.optJSONObject(i);
            if (p == null) throw new ApiError(400, "Solicitud no válida.");
            chunk.put(p.has("sequence") ? p.getLong("sequence") : offset + i, p);
        }
        if (s == null) sessions.put(id, s = new Session(userId));
        s.meta = copyWithout(b, "points", "pointOffset", "finalize");
        s.points.putAll(chunk);
        if (b.optBoolean("finalize", false)) s.finalized = true;
        return new JSONObject().put("ok", true).put("points", s.points.size());
    }

    private JSONObject history(Token t) throws JSONException {
        String userId = t.user.getString("id");
        JSONArray activities = new JSONArray();
        for (Session s : sessions.values()) {
            if (s.finalized && s.userId.equals(userId)) activities.put(activity(s));
        }
        return new JSONObject().put("activities", activities);
    }

    private JSONObject distribution() throws JSONException {
        JSONObject out = new JSONObject();
        if (recoveryVersion > 0) out.put("recoveryVersion", recoveryVersion);
        if (release == null) return out.put("release", JSONObject.NULL);
        return out.put("release", new JSONObject().put("code", release.getInt("code"))
                .put("version", release.getString("version")).put("notes", release.optString("notes", ""))
                .put("url", "https://localhost:" + port() + DOWNLOADS + release.getString("file"))
                .put("sha256", releaseSha256));
    }

    private byte[] download(String name) {
        if (release != null && release.optString("file").equals(name)) return releaseBytes;
        throw new ApiError(404, "Archivo no encontrado.");
    }

    // ---------------------------------------------------------------- helpers

    private Token auth(HttpExchange ex, Map<String, String> q) {
        String tokenText = bearer(ex, "X-VN-Training-Token");
        Token t = tokenText == null ? null : tokens.get(tokenText);
        if (t == null) throw new ApiError(401, "Tu sesión de Training ya no es válida. Actívala de nuevo.");
        String device = ex.getRequestHeaders().getFirst("X-VN-Device-Key");
        if (device == null || device.isBlank()) device = q.get("device_key");
        if (t.deviceKey == null && device != null && !device.isBlank()) t.deviceKey = device;
        if (device == null || !device.equals(t.deviceKey)) throw new ApiError(403, "Este teléfono no corresponde a tu acceso.");
        if (t.code != null) checkUsable(t.code);
        return t;
    }

    private static void checkUsable(Code code) {
        if ("revoked".equals(code.status)) throw new ApiError(403, "Este acceso fue revocado.");
        if (code.expiresAt != null && code.expiresAt.isBefore(Instant.now())) throw new ApiError(403, "Este acceso ya venció.");
    }

    private String issue(Token t) {
        String token = "vnt_" + randomHex(24);
        tokens.put(token, t);
        return token;
    }

    private static JSONObject activation(Token t) throws JSONException {
        Instant expiresAt = t.code == null ? null : t.code.expiresAt;
        int days = t.code == null ? BRIDGE_OFFLINE_DAYS : t.code.offlineDays;
        Instant offlineUntil = Instant.now().truncatedTo(ChronoUnit.SECONDS).plus(Duration.ofDays(days));
        return new JSONObject().put("status", "active")
                .put("expiresAt", expiresAt == null ? JSONObject.NULL : expiresAt.toString())
                .put("offlineUntil", offlineUntil.toString());
    }

    private JSONArray targets() throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject r : routes) out.put(copyWithout(r, "points"));
        return out;
    }

    private static JSONObject copyWithout(JSONObject o, String... skip) throws JSONException {
        JSONObject copy = new JSONObject(o.toString());
        for (String key : skip) copy.remove(key);
        return copy;
    }

    private static JSONObject activity(Session s) throws JSONException {
        JSONObject a = new JSONObject(s.meta.toString());
        JSONArray points = new JSONArray();
        for (JSONObject p : s.points.values()) points.put(new JSONObject(p.toString()));
        return a.put("points", points).put("pointCount", s.points.size());
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private JSONObject findUser(String userId) {
        for (Code c : codes.values()) {
            if (userId.equals(c.user.optString("id"))) return c.user;
        }
        return null;
    }

    private static String bearer(HttpExchange ex, String fallbackHeader) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7) && !auth.substring(7).isBlank())
            return auth.substring(7).trim();
        String other = ex.getRequestHeaders().getFirst(fallbackHeader);
        return other == null || other.isBlank() ? null : other.trim();
    }

    private static void need(HttpExchange ex, String method) {
        if (!ex.getRequestMethod().equalsIgnoreCase(method)) {
            ex.getResponseHeaders().set("Allow", method);
            throw new ApiError(405, "Método no permitido.");
        }
    }

    private static JSONObject json(byte[] body) {
        try {
            return new JSONObject(new String(body, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new ApiError(400, "Solicitud no válida.");
        }
    }

    /** The string value of key, or null when absent or JSON null (org.json would say "null"). */
    private static String str(JSONObject o, String key) {
        return o.has(key) && !o.isNull(key) ? o.optString(key) : null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8);
            q.putIfAbsent(k, v);
        }
        return q;
    }

    private static byte[] error(String message) {
        return ("{\"error\":" + JSONObject.quote(message) + "}").getBytes(StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- start command

    public static void main(String[] args) throws InterruptedException {
        Path seed = Path.of(args.length > 0 ? args[0] : "stubs/server/seed.json");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8443;
        VnAdminServer s = start(seed, port);
        System.out.println("VN Admin replacement: " + s.apiUrl());
        Thread.currentThread().join();
    }
}
