// Stands in for the app's own servers (app-server, learning-portal, api, push-service and the
// media hosts, all *.example): one local HTTP (port 80) and HTTPS (port 443) server that answers
// every endpoint the app calls from its own state, seeded from seed.json. The static methods below
// are the host's side (tests and the start program): reset, verdicts, token expiry, faults, reads.
package stubserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {

    private static boolean started;
    private static Api api;
    private static final Map<String, Integer> failures = new LinkedHashMap<>();
    private static final List<String> requestLog = new ArrayList<>();

    private StubServer() {
    }

    // ---------------------------------------------------------------- host side
    // Under Robolectric each sandbox class loader holds its own copy of this class. Every copy
    // hands the host's calls on to the copy of the system class loader (when there is one), so
    // the JVM has one server and one state; records come back as copies of this loader's types.

    /** Starts the server once per JVM (HTTPS on 127.0.0.1:443, HTTP on 127.0.0.1:80). */
    public static void start() {
        Class<?> home = home();
        if (home != null) {
            remote(home, "start");
            return;
        }
        synchronized (StubServer.class) {
            if (started) return;
            if (api == null) api = new Api();
            try {
                ExecutorService pool = Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "stub-server");
                    t.setDaemon(true);
                    return t;
                });
                HttpsServer https = HttpsServer.create(new InetSocketAddress(System.getProperty("stub.address", "127.0.0.1"), 443), 50);
                https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
                HttpServer http = HttpServer.create(new InetSocketAddress(System.getProperty("stub.address", "127.0.0.1"), 80), 50);
                for (HttpServer s : new HttpServer[]{https, http}) {
                    s.createContext("/", StubServer::exchange);
                    s.setExecutor(pool);
                }
                // The dispatcher threads inherit daemon status from the thread that starts them,
                // so the server never keeps the JVM alive.
                Thread starter = new Thread(() -> {
                    https.start();
                    http.start();
                });
                starter.setDaemon(true);
                starter.start();
                starter.join();
            } catch (Exception e) {
                throw new IllegalStateException("stub server did not start", e);
            }
            started = true;
        }
    }

    /** Fresh state from the seed: accounts, tokens, attempts, submissions, messages, faults. */
    public static void reset() {
        Class<?> home = home();
        if (home != null) {
            remote(home, "reset");
            return;
        }
        Api fresh = new Api();
        synchronized (StubServer.class) {
            api = fresh;
            failures.clear();
            requestLog.clear();
        }
    }

    /**
     * The teacher's verdict on a pending recitation. status: accepted, rejected (or checking);
     * issues: ids or titles of seed issues (may be null); operatorMessage and customFile (a file
     * name then served under /app/custom_file/) may be null. Advances the user's revision.
     */
    public static void giveVerdict(String submissionToken, String status, List<String> issues,
                                   String operatorMessage, String customFile) {
        Class<?> home = home();
        if (home != null) {
            remote(home, "giveVerdict", submissionToken, status, issues, operatorMessage, customFile);
            return;
        }
        Api a = api();
        synchronized (a) {
            a.verdict(submissionToken, status, issues, operatorMessage, customFile);
        }
    }

    /** Expires every token given to this phone number; calls with them answer token_expired. */
    public static void expireToken(String phone) {
        Class<?> home = home();
        if (home != null) {
            remote(home, "expireToken", phone);
            return;
        }
        Api a = api();
        synchronized (a) {
            for (Map.Entry<String, String> e : a.tokens.entrySet())
                if (phone == null || e.getValue().equals(phone)) a.expired.add(e.getKey());
        }
    }

    /** Expires every token given so far. */
    public static void expireTokens() {
        expireToken(null);
    }

    /** The next {@code times} requests whose path starts with pathPrefix answer HTTP 500. */
    public static void failNext(String pathPrefix, int times) {
        Class<?> home = home();
        if (home != null) {
            remote(home, "failNext", pathPrefix, times);
            return;
        }
        synchronized (StubServer.class) {
            failures.put(pathPrefix, times);
        }
    }

    /** The last_available_version that sync reports (1000 in the seed). */
    public static void setLatestVersion(int version) {
        Class<?> home = home();
        if (home != null) {
            remote(home, "setLatestVersion", version);
            return;
        }
        Api a = api();
        synchronized (a) {
            a.latestVersion = version;
        }
    }

    public static void addPrivateMessage(String phone, String title, String message, String link) {
        Class<?> home = home();
        if (home != null) {
            remote(home, "addPrivateMessage", phone, title, message, link);
            return;
        }
        Api a = api();
        synchronized (a) {
            a.addPrivateMessage(phone, title, message, link, null, null);
        }
    }

    /** A copy of the account with this phone number, or null. */
    public static User user(String phone) {
        for (User u : users()) if (u.phone.equals(phone)) return u;
        return null;
    }

    public static List<User> users() {
        return copies(home() != null ? remote(home(), "users") : snapshot(api().users.values()), User.class);
    }

    public static List<Attempt> attempts() {
        return copies(home() != null ? remote(home(), "attempts") : snapshot(api().attempts), Attempt.class);
    }

    public static List<Submission> submissions() {
        return copies(home() != null ? remote(home(), "submissions") : snapshot(api().submissions), Submission.class);
    }

    /** Stored contact form messages: keys name, last_name, email, phone_number, description. */
    @SuppressWarnings("unchecked")
    public static List<Map<String, String>> contactMessages() {
        return (List<Map<String, String>>) (home() != null ? remote(home(), "contactMessages") : snapshot(api().contacts));
    }

    /** Registered push devices: the /add_device form fields (registration_token, username, ...). */
    @SuppressWarnings("unchecked")
    public static List<Map<String, String>> devices() {
        return (List<Map<String, String>>) (home() != null ? remote(home(), "devices") : snapshot(api().devices.values()));
    }

    /** "METHOD host/path" of every request received since start or reset. */
    @SuppressWarnings("unchecked")
    public static List<String> requests() {
        if (home() != null) return (List<String>) remote(home(), "requests");
        synchronized (StubServer.class) {
            return new ArrayList<>(requestLog);
        }
    }

    private static synchronized Api api() {
        if (api == null) api = new Api();
        return api;
    }

    private static <T> List<T> snapshot(java.util.Collection<T> items) {
        Api a = api();
        synchronized (a) {
            return new ArrayList<>(items);
        }
    }

    private static Class<?> home() {
        try {
            Class<?> c = Class.forName(StubServer.class.getName(), true, ClassLoader.getSystemClassLoader());
            return c == StubServer.class ? null : c;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private static Object remote(Class<?> home, String name, Object... args) {
        for (Method m : home.getMethods()) {
            if (!m.getName().equals(name) || m.getParameterTypes().length != args.length) continue;
            try {
                return m.invoke(null, args);
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof RuntimeException) throw (RuntimeException) e.getCause();
                throw new IllegalStateException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("no method " + name);
    }

    /** Copies records field by field (their fields hold only JDK types), across class loaders. */
    private static <T> List<T> copies(Object list, Class<T> type) {
        List<T> out = new ArrayList<>();
        try {
            for (Object o : (List<?>) list) {
                T t = type.newInstance();
                for (Field f : type.getFields()) f.set(t, o.getClass().getField(f.getName()).get(o));
                out.add(t);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    // ---------------------------------------------------------------- stored records

    public static final class User {
        public String phone;
        public String password;
        public String firstName;
        public String lastName;
        public String email;
        public String gender;
        public boolean syncAble = true;
        /** Last revision of this user's activity; every stored change advances it. */
        public int rev;
        /** App version sent with the last sync. */
        public int appVersion;
    }

    public static final class Attempt {
        public String phone;
        public int rev;
        public int examId;
        /** Category of the exam's lesson or level. */
        public int categoryId;
        /** course_id as sent (v2), or null for the v1 path. */
        public Integer courseId;
        public boolean preExam;
        /** lesson_id, or level_id for a pre-level exam. */
        public int correspondId;
        /** success as claimed by the app. */
        public boolean success;
        /** Pass as computed here from the seed's correct answers. */
        public boolean passed;
        public List<Integer> answers = new ArrayList<>();
    }

    public static final class Submission {
        public String token;
        public String phone;
        public int levelId;
        public int categoryId;
        /** File name served at /app/request_audio/. */
        public String voice;
        public String uploadedName;
        public String contentType;
        public byte[] bytes;
        /** queue, checking, accepted, rejected or canceled. */
        public String status;
        public List<String> issueIds = new ArrayList<>();
        public String operatorMessage;
        public String customFile;
        /** Revision of the last change to this submission. */
        public int rev;
    }

    // ---------------------------------------------------------------- HTTP plumbing

    static final class Part {
        String filename;
        String contentType;
        byte[] bytes;
    }

    static final class Req {
        String method;
        String host;
        String path;
        Headers headers;
        Map<String, String> query = new HashMap<>();
        Map<String, String> form = new HashMap<>();
        Map<String, Part> files = new HashMap<>();

        String param(String name) {
            String v = form.get(name);
            return v != null ? v : query.get(name);
        }

        String bearer() {
            String a = headers.getFirst("Authorization");
            if (a == null || !a.startsWith("Bearer ")) return null;
            return a.substring(7).trim();
        }
    }

    static final class Resp {
        final int status;
        final String type;
        final byte[] body;

        Resp(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private static void exchange(HttpExchange ex) throws IOException {
        Resp resp;
        try {
            Req req = read(ex);
            Api a;
            boolean fail = false;
            synchronized (StubServer.class) {
                a = api();
                requestLog.add(req.method + " " + req.host + req.path);
                for (Map.Entry<String, Integer> e : failures.entrySet()) {
                    if (req.path.startsWith(e.getKey()) && e.getValue() > 0) {
                        e.setValue(e.getValue() - 1);
                        fail = true;
                        break;
                    }
                }
            }
            if (fail) {
                resp = Api.json(500, Api.error("server error"));
            } else {
                synchronized (a) {
                    resp = a.handle(req);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            resp = Api.json(500, Api.error(String.valueOf(e)));
        }
        ex.getResponseHeaders().set("Content-Type", resp.type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(resp.status, head ? -1 : (resp.body.length == 0 ? -1 : resp.body.length));
        if (!head && resp.body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(resp.body);
            }
        }
        ex.close();
    }

    private static Req read(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        r.headers = ex.getRequestHeaders();
        String host = r.headers.getFirst("Host");
        r.host = host == null ? "" : host.replaceFirst(":\\d+$", "");
        r.path = ex.getRequestURI().getRawPath();
        parseUrlEncoded(ex.getRequestURI().getRawQuery(), r.query);
        byte[] body = readAll(ex.getRequestBody());
        String type = r.headers.getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parseUrlEncoded(new String(body, StandardCharsets.UTF_8), r.form);
        } else if (type != null && type.startsWith("multipart/")) {
            parseMultipart(body, type, r);
        }
        return r;
    }

    private static void parseUrlEncoded(String s, Map<String, String> into) throws UnsupportedEncodingException {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    private static void parseMultipart(byte[] body, String type, Req r) {
        int b = type.indexOf("boundary=");
        if (b < 0) return;
        String boundary = type.substring(b + 9).split(";")[0].trim().replace("\"", "");
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF after the delimiter
            int headersEnd = indexOf(body, crlf2, start);
            int next = indexOf(body, delim, start);
            if (headersEnd < 0 || next < 0) break;
            String partHeaders = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            int dataStart = headersEnd + 4;
            int dataEnd = next - 2; // CRLF before the next delimiter
            byte[] data = new byte[Math.max(0, dataEnd - dataStart)];
            System.arraycopy(body, dataStart, data, 0, data.length);
            String name = headerParam(partHeaders, "name");
            String filename = headerParam(partHeaders, "filename");
            if (name != null) {
                if (filename != null) {
                    Part p = new Part();
                    p.filename = filename;
                    p.bytes = data;
                    for (String line : partHeaders.split("\r\n"))
                        if (line.toLowerCase().startsWith("content-type:"))
                            p.contentType = line.substring(13).trim();
                    r.files.put(name, p);
                } else {
                    r.form.put(name, new String(data, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static String headerParam(String headers, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static byte[] resource(String name) {
        try (InputStream in = StubServer.class.getResourceAsStream("/" + name)) {
            if (in == null) throw new IllegalStateException("missing resource " + name);
            return readAll(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("stub.password", "changeit").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-server.p12"))) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }
}
