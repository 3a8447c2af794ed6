/*
 * Stand-in, not the real servers: the release feed (app.brightloom.example) and the Guardian Sam
 * intelligence feed (app.guardian-feed.example) can't be had here, so this one small HTTPS server
 * on port 443 of this machine serves both. The hosts file beside it points their names here, and
 * keytool makes its certificate for both names at build time (pom.xml); the test JVM trusts that
 * store. What it serves is computed from the data it is given.
 */
package standin;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.IDN;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class FeedStandIn implements AutoCloseable {
    public static final String RELEASE = "/apps/forever-guardian-browser/release.json";
    public static final String STATUS = "/creator-api/guardian-sam-intelligence/status.json";
    public static final String INDEX = "/creator-api/guardian-sam-intelligence/active-host-hash128.bin";

    /** What each path serves; a test may replace a body to play a damaged feed. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** The path of each request, in order. */
    public final List<String> requested = new CopyOnWriteArrayList<>();
    private final HttpsServer server;

    /** Listens on port 443 with the key in the store that the test JVM trusts. */
    public FeedStandIn() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requested.add(path);
            byte[] body = files.get(path);
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".json") ? "application/json" : "application/octet-stream");
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) { if (body != null) out.write(body); }
        });
        server.start();
    }

    /** The release feed announces this version and download address. */
    public void release(String version, String apkUrl) throws Exception {
        files.put(RELEASE, new JSONObject().put("version", version).put("apk_url", apkUrl).toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The intelligence feed for these hosts: each normalised (lower case, no trailing dot,
     * IDN as punycode), the first 16 bytes of its SHA-256, sorted as unsigned bytes; the status
     * states their count, size, checksum and the time the list was checked.
     */
    public void threats(List<String> hosts, Instant checked) throws Exception {
        TreeSet<byte[]> rows = new TreeSet<>(Arrays::compareUnsigned);
        for (String host : hosts) {
            String clean = IDN.toASCII(host.trim().toLowerCase(Locale.ROOT).replaceAll("\\.$", "")).toLowerCase(Locale.ROOT);
            rows.add(Arrays.copyOf(sha256(clean.getBytes(StandardCharsets.UTF_8)), 16));
        }
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        for (byte[] row : rows) index.write(row);
        byte[] data = index.toByteArray();
        StringBuilder hex = new StringBuilder();
        for (byte b : sha256(data)) hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        files.put(INDEX, data);
        files.put(STATUS, new JSONObject().put("entries", rows.size()).put("index_bytes", data.length)
                .put("index_sha256", hex.toString()).put("last_checked_utc", checked.toString())
                .toString().getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] sha256(byte[] value) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(value);
    }

    @Override public void close() {
        server.stop(0);
    }
}
