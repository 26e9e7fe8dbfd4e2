// Replaces the app's servers: the Matchup API host (Config.getHostAddress(), paths api/...), the identity
// server (Config.getIdsrvHostAddress(), paths idsrv/api/Identity/...), the image blob storage
// (Config.getStorageAddress(), paths storage/<userId>/thumbnails|images/<imageId>, with the image approval demo
// cards' placeholders) and the SignalR hubs (paths signalr/...), plus the translate tool's server when present
// (paths translate/...). One in-memory server on 127.0.0.1, port from -Dmatchup.port (default 8085).
// Settings are system properties (see Settings below). Start in-process with start(), or run main.
package net.wellevo.matchup.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

public class StubServer {

    /** Server settings, read from system properties when the server starts. */
    public static class Settings {
        public int port = Integer.getInteger("matchup.port", 8085);
        public String clientId = System.getProperty("matchup.clientId", "YOUR_CLIENT_ID");
        public String clientSecret = System.getProperty("matchup.clientSecret", "YOUR_CLIENT_SECRET");
        /** Comma-separated user names (e-mails) or user ids with the Admin / ImageApprover permission. */
        public String admins = System.getProperty("matchup.admins", "");
        public String approvers = System.getProperty("matchup.approvers", "");
        public boolean grantApproverRequests = Boolean.getBoolean("matchup.grantApproverRequests");
        public boolean autoApprove = Boolean.getBoolean("matchup.autoApprove");
        /** Weighted suggestions (admin 2, approver 1) that decide an image on their own. */
        public int approvalThreshold = Integer.getInteger("matchup.approvalThreshold", 3);
        public int onlineHours = Integer.getInteger("matchup.onlineHours", 2);
        public int pageSize = Integer.getInteger("matchup.pageSize", 30);
        public int pollSeconds = Integer.getInteger("matchup.pollSeconds", 20);
        public int videoPairTimeoutSeconds = Integer.getInteger("matchup.videoPairTimeoutSeconds", 30);
        public int videoBanHours = Integer.getInteger("matchup.videoBanHours", 24);
        public String stringsXml = System.getProperty("matchup.stringsXml", "src/main/res/values/strings.xml");
    }

    /** An error answered with a status and a {Field, Status} body (read by the app's ResponseException). */
    public static class ApiError extends RuntimeException {
        final int code;
        final String field;
        final String status;

        public ApiError(int code, String field, String status) {
            super(code + " " + field + " " + status);
            this.code = code;
            this.field = field;
            this.status = status;
        }
    }

    /** A body sent as is (bytes with a content type) instead of JSON. */
    public static class Raw {
        final byte[] bytes;
        final String type;

        public Raw(byte[] bytes, String type) {
            this.bytes = bytes;
            this.type = type;
        }
    }

    static final ObjectMapper MAPPER = new ObjectMapper();

    static {
        MAPPER.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    private static StubServer instance;

    final Settings settings;
    final Store store;
    final Identity identity;
    final Api api;
    final Hubs hubs;
    private final HttpServer http;

    private StubServer(Settings settings) throws IOException {
        this.settings = settings;
        this.store = new Store(this);
        Seed.load(store);
        this.identity = new Identity(this);
        this.hubs = new Hubs(this);
        this.api = new Api(this);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", settings.port), 50);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                dispatch(ex);
            }
        });
        http.createContext("/client_cgi/", new VpnConfig()); // the VPN peer library's config server
        // The translate tool's server (Config.getTranslateAddress(), "<host>translate/") shares the port when
        // it is built alongside; looked up by name so this server also compiles and runs without it.
        try {
            Class.forName("net.wellevo.matchup.stubserver.translate.TranslateServer")
                    .getMethod("mount", HttpServer.class, String.class).invoke(null, http, "/translate/");
        } catch (ClassNotFoundException e) {
            // not built: only the Matchup hosts are served
        } catch (Exception e) {
            System.err.println("Matchup stub server: translation server not mounted: " + (e.getCause() != null ? e.getCause() : e));
        }
    }

    /** Starts the server (once) with the current system properties and returns it. */
    public static synchronized StubServer start() throws IOException {
        if (instance == null) {
            instance = new StubServer(new Settings());
            instance.http.start();
            instance.hubs.startTimers();
        }
        return instance;
    }

    public static synchronized StubServer get() {
        return instance;
    }

    /** For tests: an identity account made without a captcha; returns its user id (profile via Account/Create). */
    public String addAccount(String username, String password) {
        synchronized (store) {
            return store.createAccount(username, password).userId;
        }
    }

    /** For tests: the code a captcha image shows, by its cypher (null when unknown or used). */
    public String captchaCode(String cypher) {
        return identity.code(cypher);
    }

    /** For tests: the user id of an identity account by user name (null when there is none). */
    public String userIdOf(String username) {
        synchronized (store) {
            Store.Account a = store.accounts.get(username.toLowerCase());
            return a == null ? null : a.userId;
        }
    }

    /** For tests: whether the account signs in with the password (or the reset token of a forgotten one). */
    public boolean signsIn(String username, String password) {
        synchronized (store) {
            return store.resolve("Basic", username + ":" + password) != null;
        }
    }

    /** For tests: the reset token "mailed" for a forgotten password (null when none is pending). */
    public String resetToken(String username) {
        synchronized (store) {
            Store.Account a = store.accounts.get(username.toLowerCase());
            return a == null ? null : a.resetToken;
        }
    }

    /** For tests: a user's profile as the user sees it (PublicUserDTO fields); null when there is none. */
    public Map<String, Object> profile(String userId) {
        synchronized (store) {
            Store.User u = store.users.get(userId);
            return u == null ? null : store.publicUser(u, u.id);
        }
    }

    /** For tests: the reports, feedback, error reports and video reports received so far. */
    public List<Map<String, Object>> getReports() {
        synchronized (store) {
            return new ArrayList<Map<String, Object>>(store.reports);
        }
    }

    /** For tests: the push registrations ("platform:token") of a user's devices. */
    public List<String> devices(String userId) {
        synchronized (store) {
            return new ArrayList<String>(store.users.get(userId).devices);
        }
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public static void main(String[] args) throws Exception {
        StubServer s = start();
        System.out.println("Matchup stub server on http://127.0.0.1:" + s.getPort() + "/");
    }

    private void dispatch(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Object result;
        int code = 200;
        try {
            byte[] body = readAll(ex.getRequestBody());
            if (path.startsWith("/storage/")) {
                result = storage(path.substring("/storage/".length()));
            } else if (path.startsWith("/signalr/")) {
                result = hubs.handle(ex, path.substring("/signalr/".length()), body);
            } else if (path.startsWith("/idsrv/api/Identity/")) {
                result = identity.handle(ex, path.substring("/idsrv/api/Identity/".length()), parse(body));
            } else if (path.startsWith("/api/Identity/")) {
                result = identity.handle(ex, path.substring("/api/Identity/".length()), parse(body));
            } else if (path.startsWith("/api/")) {
                result = api.handle(ex, path.substring("/api/".length()), parse(body));
            } else {
                throw new ApiError(404, "Path", "NotFound");
            }
        } catch (ApiError e) {
            code = e.code;
            result = map("Field", e.field, "Status", e.status);
        } catch (InterruptedException e) {
            code = 503;
            result = map("Field", "Server", "Status", "Stopping");
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            result = map("Field", "Server", "Status", String.valueOf(e));
        }
        byte[] out = null;
        String type = "application/json; charset=utf-8";
        if (result instanceof Raw) {
            out = ((Raw) result).bytes;
            type = ((Raw) result).type;
        } else if (result != null) {
            out = MAPPER.writeValueAsBytes(result);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        if (out == null || out.length == 0) {
            ex.sendResponseHeaders(code, -1);
        } else {
            ex.sendResponseHeaders(code, out.length);
            OutputStream os = ex.getResponseBody();
            os.write(out);
            os.close();
        }
        ex.close();
    }

    /** GET storage/<userId>/thumbnails/<imageId> or storage/<userId>/images/<imageId>: the uploaded bytes. */
    private Object storage(String rest) {
        String[] parts = rest.split("/");
        if (parts.length != 3)
            throw new ApiError(404, "Blob", "NotFound");
        // The image approval demo cards (user imageapprovaldemo, image id <name>.jpg): a plain placeholder each,
        // green for the names the app treats as approved, red for the rest.
        if ("imageapprovaldemo".equals(parts[0]) && parts[2].endsWith(".jpg") && parts[1].matches("images|thumbnails")) {
            int size = "images".equals(parts[1]) ? 480 : 120;
            int[] px = new int[size * size];
            Arrays.fill(px, parts[2].endsWith("approved.jpg") ? 0xff2e7d32 : 0xffc62828);
            return new Raw(png(px, size, size), "image/png");
        }
        synchronized (store) {
            Store.Image img = store.images.get(parts[2]);
            if (img == null || !img.userId.equals(parts[0]))
                throw new ApiError(404, "Blob", "NotFound");
            if ("thumbnails".equals(parts[1]))
                return new Raw(img.thumbnail, contentTypeOf(img.thumbnail));
            if ("images".equals(parts[1]))
                return new Raw(img.image, contentTypeOf(img.image));
            throw new ApiError(404, "Blob", "NotFound");
        }
    }

    static String contentTypeOf(byte[] b) {
        if (b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P')
            return "image/png";
        return "image/jpeg";
    }

    // ---- helpers shared by the handlers ----

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0)
            bos.write(buf, 0, n);
        return bos.toByteArray();
    }

    static JsonNode parse(byte[] body) throws IOException {
        if (body.length == 0)
            return null;
        JsonNode n = MAPPER.readTree(new String(body, StandardCharsets.UTF_8));
        return n == null || n.isNull() ? null : n;
    }

    /** A JSON string body ("userId") as a Java string; null for no body. */
    static String text(JsonNode n) {
        return n == null || n.isNull() ? null : n.isTextual() ? n.getTextValue() : n.toString();
    }

    static String field(JsonNode n, String name) {
        if (n == null)
            return null;
        JsonNode f = n.get(name);
        return f == null || f.isNull() ? null : f.asText();
    }

    static Boolean bool(JsonNode n, String name) {
        JsonNode f = n == null ? null : n.get(name);
        return f == null || f.isNull() ? null : f.asBoolean();
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2)
            m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** PagedResultsDTO: offset paging, the continuation token is the next offset. */
    Map<String, Object> page(List<?> all, String token) {
        int from = 0;
        try {
            if (token != null)
                from = Math.max(0, Integer.parseInt(token));
        } catch (NumberFormatException e) {
            from = 0;
        }
        int to = Math.min(all.size(), from + settings.pageSize);
        List<Object> results = new ArrayList<Object>(from < to ? all.subList(from, to) : new ArrayList<Object>());
        boolean more = to < all.size();
        return map("Results", results, "ContinuationToken", more ? String.valueOf(to) : null, "HasMoreResults", more);
    }

    /** Dates as the app reads them: "dd-MM-yyyy HH:mm:ss", UTC. */
    static String date(long millis) {
        if (millis <= 0)
            return null;
        SimpleDateFormat f = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    /** Parses WKT "POINT(lon lat)" into {lat, lon}; null when it is not one. */
    static double[] point(String wkt) {
        if (wkt == null)
            return null;
        String s = wkt.trim();
        int a = s.indexOf('('), b = s.indexOf(')');
        if (!s.toUpperCase().startsWith("POINT") || a < 0 || b < a)
            return null;
        String[] p = s.substring(a + 1, b).trim().split("\\s+");
        try {
            return new double[]{Double.parseDouble(p[1]), Double.parseDouble(p[0])};
        } catch (Exception e) {
            return null;
        }
    }

    static String wkt(double[] latLon) {
        return latLon == null ? null : String.format(java.util.Locale.US, "POINT(%f %f)", latLon[1], latLon[0]);
    }

    /** Great-circle distance in metres. */
    static double distance(double[] a, double[] b) {
        double r = 6371000, dLat = Math.toRadians(b[0] - a[0]), dLon = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * r * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** Encodes ARGB pixels as a PNG (no AWT, so it works without fonts or a display). */
    static byte[] png(int[] argb, int w, int h) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            DeflaterOutputStream z = new DeflaterOutputStream(raw);
            for (int y = 0; y < h; y++) {
                z.write(0);
                for (int x = 0; x < w; x++) {
                    int p = argb[y * w + x];
                    z.write(p >> 16);
                    z.write(p >> 8);
                    z.write(p);
                    z.write(p >>> 24);
                }
            }
            z.close();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            int32(ihdr, w);
            int32(ihdr, h);
            ihdr.write(new byte[]{8, 6, 0, 0, 0});
            chunk(out, "IHDR", ihdr.toByteArray());
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        int32(out, data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        int32(out, (int) crc.getValue());
    }

    private static void int32(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }
}
