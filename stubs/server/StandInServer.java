// Stand-in for the vendor's SDK API (/v1/sdk/...), the partner logo and the engine download, on 127.0.0.1; plain JDK, state in memory.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class StandInServer {
    static final SecureRandom RANDOM = new SecureRandom();
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    static final Pattern SESSION_PATH = Pattern.compile("/v1/sdk/sessions/([^/]+)/(email/send-code|email/verify|status|enroll|re-enroll|verify)");
    static final Pattern LIVENESS_RESULT_PATH = Pattern.compile("/v1/sdk/liveness-sessions/([^/]+)/result");
    static final Pattern ENGINE_PATH = Pattern.compile("(/v1)?/sdk/v\\d+/[A-Za-z0-9_-]+/libPalmAPISaas\\.so");

    static final Properties settings = new Properties();
    static final Map<String, Session> sessions = new HashMap<>();
    static final Map<String, LivenessSession> livenessSessions = new HashMap<>();
    static final Map<String, User> usersById = new HashMap<>();
    static final Map<String, User> usersByEmail = new HashMap<>();
    static final List<Object> events = new ArrayList<>();
    static byte[] logoPng;

    static class User {
        String id, email, status = "approved";
        List<byte[]> palms = new ArrayList<>();
        int failedVerifies;
    }

    static class Session {
        String id, sdkKey, token, nonce, appUserId, email, flow, state = "created";
        long nonceExpiresAt;
        boolean nonceUsed;
        String code, codeEmail;
        long codeSentAt;
        int codeAttempts;
        User user;
    }

    static class LivenessSession {
        String id, sdkKey, nonce;
        long expiresAt;
        boolean nonceUsed;
        Object result;
    }

    /** An error answer in the shape the SDK reads: status, {code, message[, linkedEmail]}. */
    static class ApiException extends Exception {
        final int status, code;
        final String linkedEmail;
        ApiException(int status, int code, String message) { this(status, code, message, null); }
        ApiException(int status, int code, String message, String linkedEmail) {
            super(message);
            this.status = status; this.code = code; this.linkedEmail = linkedEmail;
        }
    }

    record Reply(int status, Map<String, Object> body) {}

    public static void main(String[] args) throws Exception {
        Path settingsFile = Path.of(args.length > 0 ? args[0] : "stubs/server/server.properties");
        if (Files.exists(settingsFile)) {
            try (InputStream in = Files.newInputStream(settingsFile)) { settings.load(in); }
        }
        logoPng = makeLogo();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(setting("port", "0"))), 0);
        server.createContext("/", StandInServer::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        say("LISTENING " + server.getAddress().getPort());
    }

    /** A -D system property wins over the settings file. */
    static String setting(String name, String def) {
        return System.getProperty(name, settings.getProperty(name, def)).trim();
    }

    static int intSetting(String name, int def) { return Integer.parseInt(setting(name, String.valueOf(def))); }

    static List<String> listSetting(String name) {
        List<String> out = new ArrayList<>();
        for (String s : setting(name, "").split(",")) if (!s.isBlank()) out.add(s.trim());
        return out;
    }

    static synchronized void say(String line) {
        System.out.println(line);
        System.out.flush();
    }

    // ---------------------------------------------------------------- HTTP plumbing

    static void handle(HttpExchange ex) throws IOException {
        String requestId = "req_" + randomHex(8);
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        Reply reply;
        try {
            if (method.equals("GET") && path.equals("/logo.png")) {
                sendBytes(ex, requestId, "image/png", logoPng);
                return;
            }
            if (method.equals("GET") && ENGINE_PATH.matcher(path).matches()) {
                String engine = setting("engine.file", "");
                if (engine.isEmpty() || !Files.isRegularFile(Path.of(engine))) throw new ApiException(404, 1031, "Engine file not available");
                sendBytes(ex, requestId, "application/octet-stream", Files.readAllBytes(Path.of(engine)));
                return;
            }
            if (!path.startsWith("/v1/sdk/")) throw new ApiException(404, 1031, "Not found");
            String key = ex.getRequestHeaders().getFirst("X-VeryAI-SDK-Key");
            if (key == null || !listSetting("keys").contains(key.trim())) {
                throw new ApiException(401, 5008, "Invalid SDK API key");
            }
            Object body = null;
            if (method.equals("POST")) {
                String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                try {
                    body = text.isBlank() ? new LinkedHashMap<>() : new Json(text).parse();
                } catch (RuntimeException e) {
                    throw new ApiException(400, 1016, "Body is not valid JSON");
                }
                if (!(body instanceof Map)) throw new ApiException(400, 1016, "Body must be a JSON object");
            }
            synchronized (StandInServer.class) {
                reply = route(ex, method, path, key.trim(), asMap(body));
            }
        } catch (ApiException e) {
            Map<String, Object> err = new LinkedHashMap<>();
            err.put("code", e.code);
            err.put("message", e.getMessage());
            if (e.linkedEmail != null) err.put("linkedEmail", e.linkedEmail);
            reply = new Reply(e.status, err);
        } catch (RuntimeException e) {
            reply = new Reply(500, obj("code", 1001, "message", "Internal error: " + e));
        }
        System.err.println(method + " " + path + " -> " + reply.status() + (reply.body() != null && reply.body().get("code") != null ? " code " + reply.body().get("code") : ""));
        ex.getResponseHeaders().set("X-Request-ID", requestId);
        if (reply.body() == null) {
            ex.sendResponseHeaders(reply.status(), -1);
        } else {
            ex.getResponseHeaders().set("Content-Type", "application/json");
            sendBody(ex, reply.status(), Json.write(reply.body()).getBytes(StandardCharsets.UTF_8));
        }
        ex.close();
    }

    static void sendBytes(HttpExchange ex, String requestId, String type, byte[] bytes) throws IOException {
        System.err.println("GET " + ex.getRequestURI().getPath() + " -> 200 (" + bytes.length + " bytes)");
        ex.getResponseHeaders().set("X-Request-ID", requestId);
        ex.getResponseHeaders().set("Content-Type", type);
        sendBody(ex, 200, bytes);
        ex.close();
    }

    static void sendBody(HttpExchange ex, int status, byte[] bytes) throws IOException {
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    static Reply route(HttpExchange ex, String method, String path, String key, Map<String, Object> body) throws ApiException {
        if (method.equals("GET") && path.equals("/v1/sdk/app-info")) return appInfo(ex, key);
        if (method.equals("POST") && path.equals("/v1/sdk/sessions")) return createSession(key, body);
        if (method.equals("GET") && path.equals("/v1/sdk/liveness-sessions/config")) {
            return new Reply(200, obj("sendTelemetry", Boolean.parseBoolean(setting("liveness.sendTelemetry", "true"))));
        }
        if (method.equals("POST") && path.equals("/v1/sdk/liveness-sessions")) return createLivenessSession(key);
        if (method.equals("POST") && path.equals("/v1/sdk/events")) {
            events.add(body);
            say("EVENT " + Json.write(body));
            return new Reply(204, null);
        }
        Matcher m = LIVENESS_RESULT_PATH.matcher(path);
        if (method.equals("POST") && m.matches()) return livenessResult(key, m.group(1), body);
        m = SESSION_PATH.matcher(path);
        if (m.matches()) {
            Session s = sessions.get(m.group(1));
            if (s == null || !s.sdkKey.equals(key)) throw new ApiException(404, 5002, "Session not found");
            String action = m.group(2);
            if (method.equals("GET") && action.equals("status")) return status(s);
            if (method.equals("POST")) {
                switch (action) {
                    case "email/send-code": return sendCode(s, body);
                    case "email/verify": return verifyCode(s, body);
                    case "enroll": return enroll(s, body, false);
                    case "re-enroll": return enroll(s, body, true);
                    case "verify": return verify(s, body);
                    default: break;
                }
            }
        }
        throw new ApiException(404, 1031, "No such endpoint: " + method + " " + path);
    }

    // ---------------------------------------------------------------- endpoints

    static Reply appInfo(HttpExchange ex, String key) {
        String name = setting("appName." + key, "App");
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) host = "127.0.0.1:" + ex.getLocalAddress().getPort();
        String logo = "http://" + host + "/logo.png";
        return new Reply(200, obj("name", name, "appName", name, "logoUrl", logo, "appLogoUrl", logo));
    }

    static Reply createSession(String key, Map<String, Object> body) {
        Session s = new Session();
        s.id = "s_" + randomHex(12);
        s.sdkKey = key;
        s.token = "t_" + randomHex(16);
        s.nonce = Base64.getEncoder().encodeToString(randomBytes(32));
        s.nonceExpiresAt = System.currentTimeMillis() + intSetting("nonce.ttlSeconds", 600) * 1000L;
        s.appUserId = str(body.get("externalUserId"));
        User known = s.appUserId == null ? null : usersById.get(s.appUserId);
        s.user = known;
        s.flow = known != null ? "verification" : "registration";
        sessions.put(s.id, s);
        Map<String, Object> out = obj("sessionId", s.id, "sessionToken", s.token, "nonce", s.nonce,
                "nonceExpiresAt", ISO.format(Instant.ofEpochMilli(s.nonceExpiresAt)), "flow", s.flow,
                "accountStatus", known != null ? "existing" : "new", "skipEmail", known != null);
        if (known != null) out.put("userStatus", known.status);
        return new Reply(201, out);
    }

    static Reply sendCode(Session s, Map<String, Object> body) throws ApiException {
        String email = email(body);
        long now = System.currentTimeMillis();
        long cooldown = intSetting("email.resendCooldownSeconds", 30) * 1000L;
        if (s.code != null && email.equals(s.codeEmail) && now - s.codeSentAt < cooldown) {
            throw new ApiException(429, 2008, "Wait " + ((cooldown - (now - s.codeSentAt) + 999) / 1000) + " s before requesting a new code");
        }
        s.code = String.format("%06d", RANDOM.nextInt(1_000_000));
        s.codeEmail = email;
        s.codeSentAt = now;
        s.codeAttempts = 0;
        String line = email + " " + s.id + " " + s.code;
        try {
            // The code is appended to a local outbox file and printed, not sent by e-mail.
            Path outbox = Path.of(setting("outbox", "/tmp/stand-in-server/outbox.txt"));
            if (outbox.getParent() != null) Files.createDirectories(outbox.getParent());
            Files.writeString(outbox, line + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new RuntimeException("outbox not writable: " + e.getMessage(), e);
        }
        say("MAIL " + line);
        return new Reply(200, obj());
    }

    static Reply verifyCode(Session s, Map<String, Object> body) throws ApiException {
        String email = email(body);
        String code = str(body.get("code"));
        if (s.code == null || !email.equals(s.codeEmail)) throw new ApiException(400, 2007, "No active code for this e-mail. Request a new code.");
        if (System.currentTimeMillis() - s.codeSentAt > intSetting("email.codeTtlSeconds", 600) * 1000L) {
            throw new ApiException(400, 2007, "Code has expired. Request a new code.");
        }
        if (s.codeAttempts >= intSetting("email.maxAttempts", 5)) throw new ApiException(429, 2008, "Too many attempts. Request a new code.");
        if (!s.code.equals(code)) {
            s.codeAttempts++;
            throw new ApiException(400, 2006, "Code is incorrect.");
        }
        s.code = null;
        s.email = email;
        s.state = "email_verified";
        s.user = usersByEmail.get(email);
        s.flow = s.user != null ? "verification" : "registration";
        String userStatus = s.user != null ? s.user.status : configuredStatus(email);
        Map<String, Object> out = obj("emailVerified", true, "flow", s.flow, "accountStatus", s.user != null ? "existing" : "new",
                "email", email, "isComplete", true);
        if (userStatus != null) out.put("userStatus", userStatus);
        return new Reply(200, out);
    }

    static Reply status(Session s) {
        Map<String, Object> out = obj("sessionStatus", s.state);
        String userStatus = s.user != null ? s.user.status : s.email != null ? configuredStatus(s.email) : null;
        if (userStatus != null) out.put("userStatus", userStatus);
        if (s.user != null) out.put("externalUserId", s.user.id);
        return new Reply(200, out);
    }

    static Reply enroll(Session s, Map<String, Object> body, boolean reEnroll) throws ApiException {
        checkNonce(s, body);
        List<byte[]> palms = new ArrayList<>();
        if (body.get("palms") instanceof List<?> items) {
            for (Object item : items) {
                if (item instanceof Map<?, ?> m) {
                    palms.add(template(m.get("palmModel")));
                    if (m.get("verifyPalmModels") instanceof List<?> more) for (Object t : more) palms.add(template(t));
                } else {
                    palms.add(template(item));
                }
            }
        }
        if (palms.isEmpty()) throw new ApiException(400, 1017, "palms is required");
        User user = s.user != null ? s.user : s.appUserId != null ? usersById.get(s.appUserId) : null;
        String status = user != null ? user.status : s.email != null ? configuredStatus(s.email) : null;
        if ("restricted".equals(status)) throw new ApiException(403, 5017, "Account restricted");
        if (reEnroll && !"rejected".equals(status)) throw new ApiException(403, 5012, "Re-enrollment is not allowed for this account");
        if (!reEnroll && "rejected".equals(status)) throw new ApiException(403, 5010, "Account rejected; re-enroll instead");
        if (!reEnroll && user != null && !user.palms.isEmpty()) throw new ApiException(409, 5003, "User already enrolled");
        for (User other : usersById.values()) {
            if (other == user) continue;
            for (byte[] p : palms) {
                if (matches(other, p)) throw new ApiException(409, 5003, "Palm already enrolled for another user", other.email);
            }
        }
        if (user == null) {
            user = new User();
            user.id = s.appUserId != null ? s.appUserId : "u_" + randomHex(10);
            user.email = s.email;
            if (status != null) user.status = status;
            usersById.put(user.id, user);
            if (user.email != null) usersByEmail.put(user.email, user);
        }
        user.palms = palms;
        // A re-enrolment clears the rejection.
        if (reEnroll) user.status = "approved";
        s.user = user;
        s.state = "enrolled";
        return new Reply(200, obj("externalUserId", user.id, "signedToken", jwt(user.id, s.id), "userStatus", user.status));
    }

    static Reply verify(Session s, Map<String, Object> body) throws ApiException {
        checkNonce(s, body);
        byte[] probe = template(body.get("palmModel"));
        User user = s.user;
        if (user == null || user.palms.isEmpty()) throw new ApiException(404, 1035, "No enrolled palms for this session's user");
        switch (user.status) {
            case "restricted": throw new ApiException(403, 5017, "Account restricted");
            case "pending": throw new ApiException(403, 5011, "Account pending review");
            case "rejected": throw new ApiException(403, 5010, "Account rejected");
            default: break;
        }
        int max = intSetting("verify.maxAttempts", 3);
        if (user.failedVerifies >= max) throw new ApiException(403, 5004, "All verification attempts have been used");
        if (matches(user, probe)) {
            user.failedVerifies = 0;
            s.state = "verified";
            System.err.println("VERIFY " + s.id + " user " + user.id + ": match");
            return new Reply(200, obj("verified", true, "signedToken", jwt(user.id, s.id), "attemptsRemaining", max, "userStatus", user.status));
        }
        user.failedVerifies++;
        s.state = "failed";
        System.err.println("VERIFY " + s.id + " user " + user.id + ": mismatch (" + user.failedVerifies + "/" + max + ")");
        if (user.failedVerifies >= max) throw new ApiException(403, 5004, "All verification attempts have been used");
        return new Reply(200, obj("verified", false, "attemptsRemaining", max - user.failedVerifies, "userStatus", user.status));
    }

    static Reply createLivenessSession(String key) {
        LivenessSession l = new LivenessSession();
        l.id = "l_" + randomHex(12);
        l.sdkKey = key;
        l.nonce = Base64.getEncoder().encodeToString(randomBytes(32));
        int ttl = intSetting("liveness.ttlSeconds", 300);
        l.expiresAt = System.currentTimeMillis() + ttl * 1000L;
        livenessSessions.put(l.id, l);
        return new Reply(201, obj("sessionId", l.id, "nonce", l.nonce, "ttlSeconds", ttl));
    }

    static Reply livenessResult(String key, String id, Map<String, Object> body) throws ApiException {
        LivenessSession l = livenessSessions.get(id);
        if (l == null || !l.sdkKey.equals(key)) throw new ApiException(404, 5002, "Liveness session not found");
        nonceCheck(l.nonce, l.expiresAt, l.nonceUsed, str(body.get("nonce")));
        l.nonceUsed = true;
        l.result = body;
        say("LIVENESS_RESULT " + id + " " + Json.write(body));
        return new Reply(204, null);
    }

    // ---------------------------------------------------------------- helpers

    static void checkNonce(Session s, Map<String, Object> body) throws ApiException {
        nonceCheck(s.nonce, s.nonceExpiresAt, s.nonceUsed, str(body.get("nonce")));
        s.nonceUsed = true;
    }

    static void nonceCheck(String issued, long expiresAt, boolean used, String echoed) throws ApiException {
        if (echoed == null) throw new ApiException(400, 1011, "nonce is required");
        if (!echoed.equals(issued)) throw new ApiException(400, 1015, "nonce does not match the session");
        if (System.currentTimeMillis() > expiresAt) throw new ApiException(400, 5007, "nonce has expired");
        if (used) throw new ApiException(400, 5006, "nonce has already been used");
    }

    /** Palm data is opaque here: a template matches when its bytes equal a stored one. */
    static boolean matches(User user, byte[] probe) {
        for (byte[] p : user.palms) if (Arrays.equals(p, probe)) return true;
        return false;
    }

    static byte[] template(Object value) throws ApiException {
        String s = str(value);
        if (s == null) throw new ApiException(400, 5014, "Palm model missing");
        try {
            byte[] bytes = Base64.getDecoder().decode(s);
            if (bytes.length == 0) throw new IllegalArgumentException();
            return bytes;
        } catch (IllegalArgumentException e) {
            throw new ApiException(400, 5014, "Palm model is not valid Base64");
        }
    }

    static String email(Map<String, Object> body) throws ApiException {
        String email = str(body.get("email"));
        if (email == null || !email.contains("@")) throw new ApiException(400, 1017, "email is required");
        return email.trim().toLowerCase(Locale.ROOT);
    }

    /** The account status the settings give an e-mail (pending, restricted, rejected), or null. */
    static String configuredStatus(String email) {
        for (String status : List.of("restricted", "pending", "rejected")) {
            for (String listed : listSetting("users." + status)) if (listed.equalsIgnoreCase(email)) return status;
        }
        return null;
    }

    static String jwt(String sub, String sessionId) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        long now = System.currentTimeMillis() / 1000;
        String head = b64.encodeToString(Json.write(obj("alg", "HS256", "typ", "JWT")).getBytes(StandardCharsets.UTF_8));
        String payload = b64.encodeToString(Json.write(obj("sub", sub, "sid", sessionId, "iat", now, "exp", now + 3600))
                .getBytes(StandardCharsets.UTF_8));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(setting("signing.key", "").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] sig = mac.doFinal((head + "." + payload).getBytes(StandardCharsets.US_ASCII));
            return head + "." + payload + "." + b64.encodeToString(sig);
        } catch (Exception e) {
            throw new RuntimeException("cannot sign token (is signing.key set?)", e);
        }
    }

    /**
     * The logo is a drawn placeholder, the same for every SDK key, rather than the partner's own
     * image.
     */
    static byte[] makeLogo() throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x2E, 0x6C, 0xE6));
        g.fillOval(4, 4, 56, 56);
        g.setColor(Color.WHITE);
        g.fillOval(22, 22, 20, 20);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    static byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    static String randomHex(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : randomBytes(bytes)) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    static String str(Object o) { return o instanceof String s && !s.isEmpty() ? s : null; }

    @SuppressWarnings("unchecked")
    static Map<String, Object> asMap(Object o) { return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>(); }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** Just enough JSON: parse to Map/List/String/Number/Boolean/null, and write those back. */
    static class Json {
        final String s;
        int i;
        Json(String s) { this.s = s; }

        Object parse() {
            Object v = value();
            ws();
            if (i != s.length()) throw new IllegalArgumentException("trailing text");
            return v;
        }

        void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        Object value() {
            ws();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++; ws();
                if (s.charAt(i) == '}') { i++; return m; }
                while (true) {
                    ws();
                    String k = string();
                    ws(); expect(':');
                    m.put(k, value());
                    ws();
                    if (s.charAt(i) == ',') { i++; continue; }
                    expect('}');
                    return m;
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++; ws();
                if (s.charAt(i) == ']') { i++; return l; }
                while (true) {
                    l.add(value());
                    ws();
                    if (s.charAt(i) == ',') { i++; continue; }
                    expect(']');
                    return l;
                }
            }
            if (c == '"') return string();
            for (String word : new String[] {"true", "false", "null"}) {
                if (s.startsWith(word, i)) { i += word.length(); return word.equals("null") ? null : Boolean.valueOf(word); }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String num = s.substring(start, i);
            if (num.isEmpty()) throw new IllegalArgumentException("unexpected '" + c + "'");
            return num.matches("-?\\d+") ? (Object) Long.valueOf(num) : (Object) Double.valueOf(num);
        }

        String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') return sb.toString();
                if (c != '\\') { sb.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n' -> sb.append('\n');
                    case 't' -> sb.append('\t');
                    case 'r' -> sb.append('\r');
                    case 'b' -> sb.append('\b');
                    case 'f' -> sb.append('\f');
                    case 'u' -> { sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                    default -> sb.append(e);
                }
            }
        }

        void expect(char c) {
            if (s.charAt(i) != c) throw new IllegalArgumentException("expected '" + c + "' at " + i);
            i++;
        }

        static String write(Object v) {
            if (v == null) return "null";
            if (v instanceof String str) {
                StringBuilder sb = new StringBuilder("\"");
                for (char c : str.toCharArray()) {
                    if (c == '"' || c == '\\') sb.append('\\').append(c);
                    else if (c < ' ') sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
                }
                return sb.append('"').toString();
            }
            if (v instanceof Map<?, ?> m) {
                StringBuilder sb = new StringBuilder("{");
                for (Map.Entry<?, ?> e : m.entrySet()) {
                    if (sb.length() > 1) sb.append(',');
                    sb.append(write(String.valueOf(e.getKey()))).append(':').append(write(e.getValue()));
                }
                return sb.append('}').toString();
            }
            if (v instanceof List<?> l) {
                StringBuilder sb = new StringBuilder("[");
                for (Object o : l) {
                    if (sb.length() > 1) sb.append(',');
                    sb.append(write(o));
                }
                return sb.append(']').toString();
            }
            return String.valueOf(v);
        }
    }
}
