/*
 * Test helper that stands in for Adjust's servers over real TLS. start generates a throwaway EC
 * key pair with the JDK's keytool into a temporary PKCS12 file. It uses that store both as the
 * server's key and as the client's only trust anchor, builds Conscrypt TLS contexts for each side,
 * and serves on a free loopback port. Last, it rewires AdjustFactory's base URL and connection
 * options. Requests pile up in REQUESTS for the whole JVM; waitFor polls them while pumping the
 * main looper, and anyHas checks one request line at a time for exact parameters.
 */
package com.zenbevio.melteno;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.adjust.sdk.AdjustFactory;
import com.adjust.sdk.network.UtilNetworking;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.conscrypt.Conscrypt;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * A local HTTPS server on 127.0.0.1 in Adjust's place. Started from a test class's @BeforeClass,
 * which Robolectric runs before it creates the app, it points Adjust's base-URL setting
 * (AdjustFactory.setBaseUrl) at itself and has Adjust trust its certificate (made by keytool).
 * Each request is kept as "path decoded-parameters"; every answer gives the attribution below.
 */
public final class AdjustServer {
    /**
     * Never cleared, so later tests also see earlier requests; a copy-on-write list lets the
     * server thread add entries while a test iterates.
     */
    public static final List<String> REQUESTS = new CopyOnWriteArrayList<>();
    private static final String ANSWER = "{\"adid\":\"adid-local-1\",\"attribution\":{\"tracker_token\":\"trk001\","
            + "\"tracker_name\":\"Test Network::spring\",\"network\":\"Test Network\",\"campaign\":\"spring\"}}";
    private static HttpsServer server;

    public static synchronized void start() throws Exception {
        // A second call, for instance from another test class's @BeforeClass, keeps the first
        // server, port and certificate.
        if (server != null) return;
        File keys = File.createTempFile("adjust-server", ".p12");
        // Only the unique name is wanted: keytool refuses an existing empty keystore file, so the
        // empty file is removed and keytool creates it.
        keys.delete();
        keys.deleteOnExit();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", "changeit", "-alias", "server",
                "-keyalg", "EC", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "2")
                .redirectErrorStream(true).start();
        // Reads and discards keytool's merged output, so the process cannot stall on a full pipe
        // before waitFor sees it exit.
        keytool.getInputStream().transferTo(OutputStream.nullOutputStream());
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            store.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "changeit".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Trusting the same store means the client accepts exactly the self-signed certificate
        // just generated and nothing else.
        tmf.init(store);
        SSLContext serverSsl = SSLContext.getInstance("TLS", Conscrypt.newProvider());
        serverSsl.init(kmf.getKeyManagers(), null, null);
        SSLContext clientSsl = SSLContext.getInstance("TLS", Conscrypt.newProvider());
        clientSsl.init(null, tmf.getTrustManagers(), null);

        // Port 0 lets the system pick a free port, read back below for the base URL; backlog 0
        // means the default.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverSsl));
        server.createContext("/", exchange -> {
            // Parameters come from the raw query when there is one, otherwise from the request
            // body. For example, a POST to /session with body a=1&b=%7B%7D is stored as "/session
            // a=1&b={}".
            String params = exchange.getRequestURI().getRawQuery() != null ? exchange.getRequestURI().getRawQuery()
                    : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            REQUESTS.add(exchange.getRequestURI().getPath() + " " + URLDecoder.decode(params, StandardCharsets.UTF_8));
            byte[] answer = ANSWER.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        AdjustFactory.setBaseUrl("https://127.0.0.1:" + server.getAddress().getPort());
        UtilNetworking.IConnectionOptions options = AdjustFactory.getConnectionOptions();
        // The options in place before this call are captured and still applied first, so Adjust's
        // own connection settings stay; only the socket factory is replaced, by one that trusts
        // the local certificate.
        AdjustFactory.setConnectionOptions((connection, clientSdk) -> {
            options.applyConnectionOptions(connection, clientSdk);
            connection.setSSLSocketFactory(clientSsl.getSocketFactory());
        });
    }

    /** Whether one of the requests (lines) has each of the parameters ("name=value"). */
    public static boolean anyHas(String requests, String... params) {
        for (String request : requests.split("\n")) {
            // Everything after the first space is split on '&', and each wanted "name=value" must
            // equal a piece exactly, so "revenue=1.99" does not match "revenue=1.99000".
            List<String> got = Arrays.asList(request.substring(request.indexOf(' ') + 1).split("&"));
            if (got.containsAll(Arrays.asList(params))) return true;
        }
        return false;
    }

    /** The requests so far whose path starts with path, waited for (up to 30 s) until one contains text. */
    public static String waitFor(String path, String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            StringBuilder found = new StringBuilder();
            for (String request : REQUESTS) {
                if (request.startsWith(path)) found.append(request).append('\n');
            }
            // text is searched across all matching lines joined together. After 30 s the method
            // returns whatever it matched so far, so a failing assertion prints the requests that
            // were seen.
            if (found.indexOf(text) >= 0 || System.currentTimeMillis() > end) return found.toString();
            // Pumping the main looper between polls lets Adjust's main-thread work and callbacks
            // run while the test thread waits.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
