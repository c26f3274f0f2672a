/*
 * STAND-IN SERVERS for tests and local runs. This is NOT the maker's service and holds none of its
 * code: one small https server on 127.0.0.1 answering, from each request, the calls the app makes
 * (GSLB lookup, pinning list, downloads and EULA pages, a plain sign-in proxy, a plain MDM).
 * Key material, APK manifests and documents are in stubs/server/data; names reach this server
 * through -Djdk.net.hosts.file=stubs/server/hosts. Start: StandInServer.start() / stop() from tests,
 * or main() (see stubs/server/README.md). Loopback only.
 */
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.cert.X509v3CertificateBuilder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.pkcs.PKCS10CertificationRequest;

/**
 * All state is static, so one server runs per JVM; start, stop and the public test helpers are
 * synchronized on the class, and the proxy and MDM handlers take the same class lock before
 * touching accounts, PINs, devices or reports.
 */
public final class StandInServer {
    /**
     * One shared password opens the PKCS12 file and its entries, protects the in-memory TLS store,
     * and is passed to jarsigner as the store password.
     */
    static final String PASS = "standin";
    /**
     * aapt links each built manifest against this framework package with -I, so it must exist on
     * the host or the first download of each APK fails with a 500.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /** GSLB service name → path prefix the app appends to the endpoint (GSLBManager). */
    static final Map<String, String> SERVICES = Map.of(
            "umc-cdn", "", "segd-api", "/v2", "segp-api", "/v1", "myknoxapi", "/proxy/myknox/umc");

    /**
     * Non-null only while running: start returns early and stop does nothing based on it.
     */
    private static HttpsServer server;
    private static ExecutorService pool;
    private static Path data;
    /**
     * The port actually bound, read back after start, so a wanted port of 0 yields the one the
     * system picked; lookup, pins and profile URLs embed it.
     */
    private static int port;
    private static KeyStore keys;
    /**
     * serverCert feeds the pin list and the profile's management certificate; the CA certificate's
     * subject becomes the issuer of every certificate made here.
     */
    private static X509Certificate serverCert, caCert;
    /**
     * Signs the certificates of both issued and signCsr, so those two only work after start has
     * loaded it.
     */
    private static PrivateKey caKey;
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final SecureRandom RANDOM = new SecureRandom();
    // in-memory state
    private static final Map<String, ObjectNode> accounts = new HashMap<>(); // email → {password, profile}
    /**
     * A PIN lives from a /challenges call until the matching /users call removes it; a new
     * challenge for the same address replaces it.
     */
    private static final Map<String, String> pins = new HashMap<>();          // email → issued PIN
    /**
     * Devices under generated ids, filled by MDM enrollment and keepEnrolled, changed by PUT and
     * DELETE, and searched by migration.
     */
    private static final Map<String, ObjectNode> devices = new HashMap<>();    // id → Device
    /**
     * Report ids come from this list's size, so they run r1, r2 and so on and restart after stop
     * clears the list.
     */
    private static final List<JsonNode> reports = new ArrayList<>();
    /**
     * Built APK bytes by name (latest, myknox or myknox-cn); stop does not clear this cache, so a
     * later start in the same JVM reuses them.
     */
    private static final Map<String, byte[]> apks = new HashMap<>();

    private StandInServer() {}

    /** Starts on -Dstandin.port (default 443) with data from -Dstandin.data (default stubs/server/data). */
    public static synchronized int start() throws Exception {
        // Integer.getInteger falls back to 443 when the property is missing or not a number.
        return start(Integer.getInteger("standin.port", 443));
    }

    /**
     * A second call while running returns the bound port and ignores wantedPort.
     */
    public static synchronized int start(int wantedPort) throws Exception {
        if (server != null) return port;
        // Made absolute so the prefix check in document compares full paths.
        data = Paths.get(System.getProperty("standin.data", "stubs/server/data")).toAbsolutePath();
        keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(data.resolve("standin.p12").toFile())) {
            keys.load(in, PASS.toCharArray());
        }
        // The file must hold entries named ca and server; their certificates and the CA key are
        // kept for signing and pinning.
        caCert = (X509Certificate) keys.getCertificate("ca");
        caKey = (PrivateKey) keys.getKey("ca", PASS.toCharArray());
        serverCert = (X509Certificate) keys.getCertificate("server");
        // the TLS key store holds the server entry only, so no other key can be chosen
        KeyStore tls = KeyStore.getInstance("PKCS12");
        // A key store must be loaded before entries can be set; loading null starts it empty.
        tls.load(null, null);
        tls.setKeyEntry("server", keys.getKey("server", PASS.toCharArray()), PASS.toCharArray(),
                keys.getCertificateChain("server"));
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(tls, PASS.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Null trust managers and random source select the defaults; the configurator sets no
        // parameters, so no client certificate is requested.
        ssl.init(kmf.getKeyManagers(), null, null);

        // Serves where the hosts file points the placeholder names, else on loopback.
        InetAddress where;
        // If the placeholder GSLB name resolves, through the hosts file given with
        // jdk.net.hosts.file, the server binds that address; an unknown name throws an IOException
        // and the loopback address is used instead.
        try {
            where = InetAddress.getByName("gslb.example");
        } catch (IOException e) {
            where = InetAddress.getLoopbackAddress();
        }
        // 50 is the backlog of pending connections.
        server = HttpsServer.create(new InetSocketAddress(where, wantedPort), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // Every path reaches handle, which does its own routing.
        server.createContext("/", StandInServer::handle);
        // Daemon threads do not keep the JVM alive, so tests end normally; main blocks on its own
        // thread to stay up.
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.start();
        // Read back from the socket so a wanted port of 0 reports the real one.
        port = server.getAddress().getPort();
        System.out.println("[stand-in] serving https on 127.0.0.1:" + port + " from " + data);
        return port;
    }

    /**
     * stop(0) closes without waiting for exchanges in progress and shutdownNow interrupts handler
     * threads; accounts, PINs, devices and reports are cleared so the next start begins empty,
     * while keys and built APKs stay.
     */
    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        pool.shutdownNow();
        server = null;
        synchronized (StandInServer.class) {
            accounts.clear(); pins.clear(); devices.clear(); reports.clear();
        }
    }

    public static void main(String[] args) throws Exception {
        // A first argument sets the port; otherwise the property or 443 is used.
        start(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("standin.port", 443));
        // Joining the current thread never returns, which keeps the process alive since the pool
        // threads are daemons.
        Thread.currentThread().join();
    }

    /** What the user reads in the mail the service sends: the PIN issued for the address. */
    public static synchronized String issuedPin(String email) {
        // Null until a challenge was issued for exactly this address, and null again once the
        // /users call consumed it.
        return pins.get(email);
    }

    /** What the user reads in the mail the service sends: the password of the address's account. */
    public static synchronized String password(String email) {
        ObjectNode account = accounts.get(email);
        // Null when no account exists for the address.
        return account == null ? null : account.get("password").asText();
    }

    /** A certificate of the stand-in CA valid from..to (for tests of the app's certificate dates). */
    public static String issued(Date from, Date to) throws Exception {
        // Each call makes a new 2048-bit RSA key, of which only the public half goes into the
        // certificate; subject is fixed, serial a random non-negative 64-bit number.
        java.security.KeyPairGenerator g = java.security.KeyPairGenerator.getInstance("RSA");
        g.initialize(2048);
        X500Name ca = X500Name.getInstance(caCert.getSubjectX500Principal().getEncoded());
        X509v3CertificateBuilder b = new X509v3CertificateBuilder(ca, new BigInteger(64, RANDOM), from, to,
                new X500Name("CN=mdm.example"), org.spongycastle.asn1.x509.SubjectPublicKeyInfo.getInstance(
                        g.generateKeyPair().getPublic().getEncoded()));
        // Signed with SHA256withRSA by the CA key and returned as PEM text.
        return pem(new JcaX509CertificateConverter().getCertificate(
                b.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey))));
    }

    // ---------------------------------------------------------------- routing

    private static void handle(HttpExchange ex) throws IOException {
        // Routes on method and path in order, the first match winning; any exception becomes a 500
        // whose error text is the exception, and the exchange is closed in every case.
        try {
            String m = ex.getRequestMethod();
            String p = ex.getRequestURI().getPath();
            Matcher g;
            // The service name is the single path segment after lookup/, e.g.
            // /KnoxGSLB/lookup/segd-api gives segd-api.
            if (m.equals("POST") && (g = Pattern.compile("/KnoxGSLB/lookup/([^/]+)").matcher(p)).matches()) {
                lookup(ex, g.group(1));
            } else if (m.equals("GET") && p.equals("/service/umc/leafcert")) {
                pins(ex);
            } else if (p.matches("/latest(_[A-Za-z0-9]+)?|/myknox") && (m.equals("GET") || m.equals("HEAD"))) {
                apk(ex, p);
            } else if (m.equals("GET") && p.startsWith("/my-knox-whitelist/")) {
                whitelist(ex, p.substring("/my-knox-whitelist/".length()));
            } else if (m.equals("GET") && p.startsWith("/supported-device/")) {
                supported(ex, p.substring("/supported-device/".length()));
            } else if (m.equals("GET") && p.startsWith("/EULA/")) {
                document(ex, p);
            } else if (p.startsWith("/v1/") || p.startsWith("/proxy/myknox/umc/")) {
                // Keeps the leading slash of the rest: /v1/users becomes /users and
                // /proxy/myknox/umc/challenges becomes /challenges; any method gets here and proxy
                // rejects all but POST.
                proxy(ex, m, p.substring(p.startsWith("/v1/") ? 3 : "/proxy/myknox/umc".length()));
            } else if (p.startsWith("/mdm/")) {
                // Drops /mdm but keeps the slash, so /mdm/devices becomes /devices.
                mdm(ex, m, p.substring(4));
            } else {
                send(ex, 404, error(404, "no such resource: " + m + " " + p));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, error(500, String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    // ---------------------------------------------------------------- GSLB and pinning

    private static void lookup(HttpExchange ex, String service) throws IOException {
        // the body (device data and signature) is not needed: the app sends none without its key
        if (!SERVICES.containsKey(service)) {
            // Only the four names in SERVICES are answered; anything else is a 404.
            send(ex, 404, error(404, "unknown service " + service));
            return;
        }
        // The single endpoint points back at the host the request named, with the bound port, so
        // every service resolves to this server; the path prefix in SERVICES is not part of the
        // answer.
        ObjectNode r = JSON.createObjectNode().put("service", service);
        r.putArray("endpoint").addObject().put("protocol", "https").put("url", host(ex)).put("port", port);
        send(ex, 200, r);
    }

    /** Pin list: every name of the server certificate, keyed the way Pinning builds its keys. */
    private static void pins(HttpExchange ex) throws Exception {
        // One data entry lists the server certificate's subject alternative names as host:port
        // keys, e.g. a name api.example with port 443 gives api.example:443.
        ObjectNode r = JSON.createObjectNode();
        ObjectNode entry = r.putArray("data").addObject();
        ArrayNode urls = entry.putArray("URL");
        for (List<?> san : serverCert.getSubjectAlternativeNames()) {
            String key = san.get(1) + ":" + port;
            urls.add(key.contains(":443") ? key : key + ":443");
        }
        // The CA list holds the server certificate itself, not the CA certificate.
        entry.putArray("CA").add(pem(serverCert));
        send(ex, 200, r);
    }

    // ---------------------------------------------------------------- downloads and documents

    /** /latest[_type] is the UMC package, /myknox the agent (China agent when asked on a China host). */
    private static void apk(HttpExchange ex, String path) throws Exception {
        // A host counted as a China host by isChinaHost, e.g. one containing -cn, gets the
        // myknox-cn manifest for /myknox; all /latest variants share one manifest.
        String name = path.startsWith("/latest") ? "latest" : isChinaHost(host(ex)) ? "myknox-cn" : "myknox";
        Path manifest = data.resolve("apk").resolve(name).resolve("AndroidManifest.xml");
        // The version is the first versionName in the manifest text; a manifest without one throws
        // and the request answers 500.
        Matcher v = Pattern.compile("android:versionName=\"([^\"]+)\"").matcher(Files.readString(manifest));
        if (!v.find()) throw new IOException("no versionName in " + manifest);
        // Built before the HEAD check, so a HEAD request also triggers the first build.
        byte[] file = builtApk(name, manifest);
        Headers h = ex.getResponseHeaders();
        h.set("Content-Type", "application/vnd.android.package-archive");
        // Sent through rawHeader so the name can keep its lower case.
        rawHeader(h, "x-amz-meta-apk-version", v.group(1)); // the app matches the lower-case name
        if (ex.getRequestMethod().equals("HEAD")) {
            // -1 tells the server there is no body.
            ex.sendResponseHeaders(200, -1);
        } else {
            ex.sendResponseHeaders(200, file.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(file); }
        }
    }

    /** aapt package + jarsigner (v1) with the stand-in APK key; built once per run. */
    private static synchronized byte[] builtApk(String name, Path manifest) throws Exception {
        // Synchronized so concurrent first downloads build only once; the cache is keyed by name
        // only, so a changed manifest is not picked up until the JVM restarts.
        byte[] b = apks.get(name);
        if (b != null) return b;
        Path dir = Files.createTempDirectory("standin-apk");
        Path out = dir.resolve(name + ".apk");
        // Packages the manifest alone with -f to overwrite; no code or other resources go in.
        run("aapt", "package", "-f", "-M", manifest.toString(), "-I", FRAMEWORK, "-F", out.toString());
        // Signs with the key under alias apk in the same PKCS12 file, giving a v1 JAR signature
        // with SHA-256 digests.
        run("jarsigner", "-keystore", data.resolve("standin.p12").toString(), "-storetype", "PKCS12",
                "-storepass", PASS, "-digestalg", "SHA-256", "-sigalg", "SHA256withRSA", out.toString(), "apk");
        b = Files.readAllBytes(out);
        Files.delete(out);
        Files.delete(dir);
        apks.put(name, b);
        return b;
    }

    /**
     * stderr is merged into stdout and read fully before waitFor, so the tool cannot stall on a
     * full pipe; a nonzero exit becomes an IOException carrying the output.
     */
    private static void run(String... cmd) throws Exception {
        Process pr = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String outText = new String(pr.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (pr.waitFor() != 0) throw new IOException(String.join(" ", cmd) + " failed: " + outText);
    }

    /** Lines "MODEL_CSC value" of data/whitelist.txt; the value is the minimum "version,flag". */
    private static void whitelist(HttpExchange ex, String modelCsc) throws IOException {
        // The first matching line wins, e.g. a line A_B 3,1 answers 3,1 for the path A_B; the
        // comment test looks at the untrimmed line, so an indented # line is compared like any
        // other.
        for (String line : Files.readAllLines(data.resolve("whitelist.txt"))) {
            String[] f = line.trim().split("\\s+", 2);
            if (f.length == 2 && !line.startsWith("#") && f[0].equals(modelCsc)) {
                sendText(ex, 200, "text/plain", f[1]);
                return;
            }
        }
        // Unknown model: 404 with an empty body.
        sendText(ex, 404, "text/plain", "");
    }

    /** 200 for a model listed in data/supported-devices.txt, 404 else. */
    private static void supported(HttpExchange ex, String model) throws IOException {
        // A model matches only a whole trimmed line, case-sensitively.
        boolean listed = Files.readAllLines(data.resolve("supported-devices.txt")).stream()
                .map(String::trim).anyMatch(model::equals);
        if (listed) sendText(ex, 200, "application/json", JSON.createObjectNode().put("model", model).toString());
        else sendText(ex, 404, "application/json", error(404, "model not listed").toString());
    }

    private static void document(HttpExchange ex, String path) throws IOException {
        // The path resolves under the data folder and is normalized, collapsing dot segments;
        // anything that lands outside data/EULA or is not a regular file answers 404.
        Path f = data.resolve(path.substring(1)).normalize();
        if (!f.startsWith(data.resolve("EULA")) || !Files.isRegularFile(f)) {
            sendText(ex, 404, "text/html", "");
            return;
        }
        // Files.readString reads the page as UTF-8, matching the declared charset.
        sendText(ex, 200, "text/html; charset=utf-8", Files.readString(f));
    }

    // ---------------------------------------------------------------- sign-in proxy

    private static void proxy(HttpExchange ex, String method, String path) throws IOException {
        // Only POST is served; other methods get 405 before the body is read.
        if (!method.equals("POST")) { send(ex, 405, error(405, "POST only")); return; }
        // The body is read outside the lock; an empty or unparsable body gives null and a 400.
        JsonNode body = readJson(ex);
        if (body == null) { send(ex, 400, error(400, "JSON body needed")); return; }
        synchronized (StandInServer.class) {
            // Migration is handled before the address check because its body identifies a device,
            // not an address.
            if (path.equals("/users/migration")) { migration(ex, body); return; }
            String email = body.path("emailAddress").asText("");
            // Needs one @ with non-blank text on each side, e.g. a@b passes and a@b@c fails.
            if (!email.matches("[^@\\s]+@[^@\\s]+")) { send(ex, 400, error(400, "emailAddress needed")); return; }
            ObjectNode account = accounts.get(email);
            // An existing account makes both calls answer 409 with its stored profile, so no new
            // PIN is issued for a registered address.
            if (account != null && (path.equals("/users") || path.equals("/challenges"))) {
                send(ex, 409, JSON.createObjectNode().set("profile", account.get("profile")));
            } else if (path.equals("/challenges")) {
                // Four digits, zero-padded, e.g. 7 becomes 0007.
                String pin = String.format("%04d", RANDOM.nextInt(10_000));
                pins.put(email, pin);
                // Printed so a tester can read it; tests use issuedPin instead.
                System.out.println("[stand-in proxy] PIN for " + email + ": " + pin);
                send(ex, 200, JSON.createObjectNode().put("emailAddress", email)
                        .put("scheme", body.path("scheme").asText("PIN")).put("status", "SENT"));
            } else if (path.equals("/users")) {
                // The PIN comes in the X-Knox-Challenge-Text header; a missing header or a
                // different value gives 401.
                String given = ex.getRequestHeaders().getFirst("X-Knox-Challenge-Text");
                String pin = pins.get(email);
                if (pin == null || !pin.equals(given)) { send(ex, 401, error(401, "wrong or missing PIN")); return; }
                // Removed on success, so each PIN creates at most one account.
                pins.remove(email);
                // A random long with its sign bit cleared, written in base 36, up to 13
                // characters.
                String password = Long.toString(RANDOM.nextLong() & Long.MAX_VALUE, 36);
                account = JSON.createObjectNode().put("password", password);
                account.set("profile", profile(ex, email));
                accounts.put(email, account);
                System.out.println("[stand-in proxy] account " + email + " created, program "
                        + body.path("program").asText());
                ObjectNode r = JSON.createObjectNode().put("initialPassword", password);
                r.set("profile", account.get("profile"));
                send(ex, 201, r);
            } else {
                send(ex, 404, error(404, "no such proxy call " + path));
            }
        }
    }

    /** A device known by its serial number or one of its IMEI/MEID numbers gets its account back. */
    private static void migration(HttpExchange ex, JsonNode body) throws IOException {
        // IMEI/MEID values come from the meiNumbers array; a missing array leaves the list empty.
        List<String> ids = new ArrayList<>();
        body.path("meiNumbers").forEach(n -> ids.add(n.asText()));
        String serial = body.path("serialNumber").asText("");
        for (ObjectNode d : devices.values()) {
            JsonNode info = d.path("profile");
            // A non-empty serial equal to the stored one matches, as does any listed id equal to
            // the stored deviceId or meidNumber; an empty serial never matches by serial.
            boolean match = (!serial.isEmpty() && serial.equals(info.path("deviceSerialNumber").asText()))
                    || ids.contains(info.path("deviceId").asText()) || ids.contains(info.path("meidNumber").asText());
            // The device's enrollment address must also have an account; devices are tried in
            // HashMap order, so with several matches which one answers is not fixed.
            ObjectNode account = accounts.get(d.path("enrollment").path("emailAddress").asText());
            if (match && account != null) {
                // Accounts made by keepEnrolled have no profile; the first migration builds one
                // from the current host and stores it.
                if (!account.has("profile")) account.set("profile", profile(ex, d.path("enrollment").path("emailAddress").asText()));
                // The device's own status is echoed, ENROLLED when it has none.
                ObjectNode r = JSON.createObjectNode().put("status", d.path("status").asText("ENROLLED"));
                r.put("initialPassword", account.get("password").asText());
                r.set("profile", account.get("profile"));
                r.set("device", d);
                send(ex, 200, r);
                return;
            }
        }
        send(ex, 404, error(404, "unknown device"));
    }

    /** Keeps an account with one enrolled device, as an enrollment by an earlier app version left them. */
    public static synchronized void keepEnrolled(String email, String serialNumber) {
        // Replaces any account for the address with a fresh random password and no profile.
        accounts.put(email, JSON.createObjectNode().put("password", Long.toString(RANDOM.nextLong() & Long.MAX_VALUE, 36)));
        String id = "d" + Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
        ObjectNode d = JSON.createObjectNode().put("id", id).put("status", "ENROLLED");
        d.putObject("enrollment").put("emailAddress", email);
        // Only the serial number is stored, so migration can find this device by serial alone.
        d.putObject("profile").put("deviceSerialNumber", serialNumber);
        devices.put(id, d);
    }

    /**
     * The id comes from the address's hashCode in hex, so one address always gets the same id;
     * every URL uses the request's host and the bound port.
     */
    private static ObjectNode profile(HttpExchange ex, String email) throws IOException {
        String base = "https://" + host(ex) + ":" + port;
        String id = "p" + Integer.toHexString(email.hashCode());
        ObjectNode p = JSON.createObjectNode().put("id", id).put("name", "Stand-in profile")
                .put("description", "profile of the stand-in server").put("href", base + "/v1/profiles/" + id)
                .put("groupName", "standin").put("mdmUrl", base + "/mdm");
        ObjectNode enr = p.putObject("enrollment").put("option", "CSR");
        // The domain is the text after the @; without an @, indexOf gives -1 and the whole string
        // is used.
        enr.putObject("domain").put("name", email.substring(email.indexOf('@') + 1));
        p.putObject("authentication").put("scheme", "BASIC");
        ObjectNode mgmt = p.putObject("management");
        mgmt.putObject("agent").put("href", base + "/myknox");
        mgmt.putObject("service").put("href", base + "/mdm");
        mgmt.putObject("certificate").put("pem", pem(serverCert));
        p.putObject("notification").put("messenger", "GCM").put("method", "POLL").put("pollInterval", 60);
        return p;
    }

    // ---------------------------------------------------------------- MDM

    private static void mdm(HttpExchange ex, String method, String path) throws Exception {
        // DELETE bodies are not read; other bodies may be null, which each branch checks.
        JsonNode body = method.equals("DELETE") ? null : readJson(ex);
        synchronized (StandInServer.class) {
            Matcher one = Pattern.compile("/devices/([^/]+)").matcher(path);
            if (method.equals("POST") && path.equals("/devices")) {
                if (body == null || !body.isObject()) { send(ex, 400, error(400, "Device JSON needed")); return; }
                String email = body.path("enrollment").path("emailAddress").asText("");
                // The credential must be Base64 of address:password for an existing account.
                if (!credentialOk(email, body.path("authentication").path("credential").asText(""))) {
                    send(ex, 401, error(401, "wrong credential"));
                    return;
                }
                String csr = body.path("certificate").path("csr").asText("");
                // Stored as a deep copy with a new id and ENROLLED status, and the credential is
                // removed so it is neither kept nor returned.
                ObjectNode d = ((ObjectNode) body).deepCopy();
                String id = "d" + Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
                d.put("id", id).put("status", "ENROLLED");
                d.remove("authentication");
                // With a CSR the certificate object is rebuilt with the CSR and the signed PEM;
                // without one, whatever certificate object was sent stays.
                if (!csr.isEmpty()) d.putObject("certificate").put("csr", csr).put("pem", signCsr(csr, id));
                d.putArray("licenses"); // this stand-in hands out no licence keys
                devices.put(id, d);
                System.out.println("[stand-in mdm] device " + id + " enrolled for " + email);
                send(ex, 201, d);
            } else if (one.matches() && (method.equals("PUT") || method.equals("DELETE"))) {
                ObjectNode d = devices.get(one.group(1));
                if (d == null) { send(ex, 404, error(404, "unknown device")); return; }
                if (method.equals("DELETE")) {
                    devices.remove(one.group(1));
                    send(ex, 200, JSON.createObjectNode().put("id", one.group(1)).put("status", "UNENROLLED"));
                    return;
                }
                if (body == null || !body.isObject()) { send(ex, 400, error(400, "Device JSON needed")); return; }
                // PUT merges top-level fields: id, licenses and authentication are never
                // overwritten and null values are skipped, so a field cannot be cleared; other
                // values replace the stored ones whole.
                body.fields().forEachRemaining(f -> {
                    if (!f.getKey().equals("id") && !f.getKey().equals("licenses") && !f.getKey().equals("authentication")
                            && !f.getValue().isNull()) d.set(f.getKey(), f.getValue());
                });
                send(ex, 200, d);
            } else if (method.equals("POST") && path.equals("/reports")) {
                if (body == null || !body.isObject()) { send(ex, 400, error(400, "Report JSON needed")); return; }
                // The stored copy gets id r followed by the new list size, e.g. r1 for the first
                // report.
                ObjectNode r = ((ObjectNode) body).deepCopy().put("id", "r" + (reports.size() + 1));
                reports.add(r);
                System.out.println("[stand-in mdm] report " + body.path("type").asText() + " from device "
                        + body.path("device").path("id").asText());
                send(ex, 201, r);
            } else {
                send(ex, 404, error(404, "no such MDM call " + method + " " + path));
            }
        }
    }

    private static boolean credentialOk(String email, String credential) {
        ObjectNode account = accounts.get(email);
        // An unknown address always fails.
        if (account == null) return false;
        try {
            // The MIME decoder skips characters outside the Base64 alphabet; malformed input still
            // throws and counts as a wrong credential, e.g. address a@b with password x needs
            // Base64 of a@b:x.
            String userPass = new String(Base64.getMimeDecoder().decode(credential), StandardCharsets.UTF_8);
            return userPass.equals(email + ":" + account.get("password").asText());
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** Issues a certificate for the CSR's subject and key, signed by the stand-in CA. */
    private static String signCsr(String csrPem, String deviceId) throws Exception {
        // Strips the PEM armour lines and all whitespace, leaving the Base64 of the DER request.
        String b64 = csrPem.replaceAll("-----[^-]+-----", "").replaceAll("\\s", "");
        PKCS10CertificationRequest csr = new PKCS10CertificationRequest(Base64.getDecoder().decode(b64));
        long now = System.currentTimeMillis();
        // Valid from one hour before now (3,600,000 ms) to 365 days after (365 × 86,400,000 ms),
        // with the CA as issuer and the CSR's subject and public key; no extensions are added.
        X509v3CertificateBuilder b = new X509v3CertificateBuilder(
                X500Name.getInstance(caCert.getSubjectX500Principal().getEncoded()),
                new BigInteger(64, RANDOM), new Date(now - 3_600_000L), new Date(now + 365L * 86_400_000L),
                csr.getSubject(), csr.getSubjectPublicKeyInfo());
        X509Certificate cert = new JcaX509CertificateConverter()
                .getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey)));
        System.out.println("[stand-in mdm] signed CSR of device " + deviceId + " for " + csr.getSubject());
        return pem(cert);
    }

    // ---------------------------------------------------------------- helpers

    private static String host(HttpExchange ex) {
        // Removes a trailing port: example:8443 gives example, and a bracketed IPv6 such as
        // [::1]:443 keeps [::1]; a missing or empty header gives localhost.
        String h = ex.getRequestHeaders().getFirst("Host");
        if (h == null || h.isEmpty()) return "localhost";
        return h.startsWith("[") ? h.substring(0, h.indexOf(']') + 1) : h.replaceFirst(":\\d+$", "");
    }

    private static boolean isChinaHost(String host) {
        // Plain case-sensitive substring tests, e.g. cn-a.example or a-cn.example qualify.
        return host.contains("china") || host.contains("-cn") || host.startsWith("cn-");
    }

    /**
     * Base64 of the DER encoding in 64-character lines joined by line feeds, between BEGIN and END
     * lines.
     */
    static String pem(Certificate c) throws IOException {
        try {
            return "-----BEGIN CERTIFICATE-----\n"
                    + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(c.getEncoded())
                    + "\n-----END CERTIFICATE-----\n";
        } catch (java.security.cert.CertificateEncodingException e) {
            throw new IOException(e);
        }
    }

    /**
     * Null for an empty body or unparsable JSON; valid JSON that is not an object still passes,
     * which is why the MDM branches also check isObject.
     */
    private static JsonNode readJson(HttpExchange ex) {
        try {
            byte[] b = ex.getRequestBody().readAllBytes();
            return b.length == 0 ? null : JSON.readTree(b);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Every error body has the shape error with error_code and error_description inside.
     */
    private static ObjectNode error(int code, String text) {
        ObjectNode r = JSON.createObjectNode();
        r.putObject("error").put("error_code", code).put("error_description", text);
        return r;
    }

    private static void send(HttpExchange ex, int code, JsonNode body) throws IOException {
        sendText(ex, code, "application/json; charset=utf-8", JSON.writeValueAsString(body));
    }

    private static void sendText(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        // -1 means no body; 0 would announce a body of unknown length.
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0) try (OutputStream out = ex.getResponseBody()) { out.write(b); }
    }

    /**
     * com.sun.net.httpserver capitalises header names ("X-amz-..."), but the app compares the name
     * case-sensitively with the lower-case one. With
     * --add-opens jdk.httpserver/com.sun.net.httpserver=ALL-UNNAMED the name goes out as given;
     * without it the capitalised name is sent and a warning is printed.
     */
    @SuppressWarnings("unchecked")
    private static void rawHeader(Headers h, String name, String value) {
        // Writes straight into the private map of Headers, skipping the name normalisation that
        // set applies; without the opened module, setAccessible throws a RuntimeException and the
        // normal set is used.
        try {
            Field f = Headers.class.getDeclaredField("map");
            f.setAccessible(true);
            ((Map<String, List<String>>) f.get(h)).put(name, new ArrayList<>(List.of(value)));
        } catch (ReflectiveOperationException | RuntimeException e) {
            System.out.println("[stand-in] WARNING: header " + name + " goes out capitalised (" + e + ")");
            h.set(name, value);
        }
    }
}
