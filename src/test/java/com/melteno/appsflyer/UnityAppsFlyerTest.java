/*
 * Checks the AppsFlyer wrapper under Robolectric against a local HTTP attribution server. It
 * covers the start-up order, the customer user id, revenue and ad revenue events, and the later
 * server attribution that is merged into the conversion data. startApp starts AppContext and
 * points DGAFRepository at the server's port. requests records each request's path, signature
 * header and body for later matching. The server answers with a fixed non-organic attribution, or
 * with a bodiless 500 when the body mentions broken.
 */
package com.melteno.appsflyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.appsflyer.AppsFlyerLib;
import com.ixnotia.android.unity.UnityPlayerActivity;
import com.melteno.appsflyer.api.DGAFRepository;
import com.melteno.appsflyer.api.DGAFRequest;
import com.melteno.common.AppConfig;
import com.melteno.common.AppContext;
import com.melteno.httpclient.DGApiCallback;
import com.melteno.unityappsflyer.UnityAppsFlyer;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UnityAppsFlyerTest {
    /**
     * Bound to the loopback address on port 0, so the system picks a free port, which is read back
     * through getAddress.
     */
    private static HttpServer server;
    /**
     * A CopyOnWriteArrayList, because the server's handler thread adds entries while the test
     * thread reads them.
     */
    private static final List<String> requests = new CopyOnWriteArrayList<>();

    /** A local attribution server: it answers a user's attribution, and fails for user "broken". */
    @BeforeClass
    public static void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            String request = body.toString(StandardCharsets.UTF_8);
            requests.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("signature") + " " + request);
            // Any request body containing "broken" fails, not only one whose user id is exactly
            // that.
            boolean broken = request.contains("broken");
            byte[] answer = ("{\"error\":0,\"errormsg\":\"\",\"tsn\":\"1\",\"props\":{\"media_source\":\"googleadwords_int\",\"campaign\":\"spring\",\"af_status\":\"Non-organic\"}}")
                    .getBytes(StandardCharsets.UTF_8);
            // A length of -1 sends no response body, so the 500 carries headers only. For 200, the
            // exact byte length is declared before the bytes are written.
            exchange.sendResponseHeaders(broken ? 500 : 200, broken ? -1 : answer.length);
            if (!broken) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(answer);
                }
            }
            // Closing ends the exchange in both branches, including the 500 branch, where no body
            // stream was opened.
            exchange.close();
        });
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    private static void startApp() {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.getInstance().onCreate(new AppConfig(app, false, true, UnityPlayerActivity.class.getName()));
        // Requests land under this root; the recorded path is /appsflyer/attribution.
        DGAFRepository.INSTANCE.setBaseUrl("http://localhost:" + server.getAddress().getPort() + "/");
    }

    @Test
    public void startsWithTheUserIdAndMergesTheServerAttribution() throws Exception {
        startApp();
        // The Application's calls, in the order the wrapper requires.
        DGAFListener af = DGAppsFlyer.shared();
        af.setEnable(true);
        af.init(RuntimeEnvironment.getApplication(), new DGAFSetting("af-dev-key-placeholder", false, null, null, null));
        UnityAppsFlyer.setImpl(new UnityAppsFlyerImpl());
        List<String> conversions = new CopyOnWriteArrayList<>();
        af.registerConversionDataListener(new DGAFConversionListener() {
            public void onAFConversionSuccess(Map<String, Object> data) { conversions.add(String.valueOf(data.get("af_status"))); }
            public void onAFConversionFailure(String message) { }
        });
        af.consentDMANoGDPR();
        UnityAppsFlyer.setCustomerUserId("user-1");
        // Idling the main looper delivers the callbacks that the SDK posted during init.
        shadowOf(Looper.getMainLooper()).idle();

        // The SDK's organic conversion data is kept and reaches the listeners (unless the app had
        // already started AppsFlyer before this listener was added).
        assertTrue(UnityAppsFlyer.getConversionData().contains("\"af_status\":\"Organic\""));
        assertTrue(conversions.toString(), conversions.isEmpty() || conversions.toString().equals("[Organic]"));
        assertEquals("user-1", af.getCustomerUserId());
        assertEquals(!af.isDebug(), UnityAppsFlyer.isOrganic());
        // The attribution network stays empty because the server has not been asked yet.
        assertEquals("", UnityAppsFlyer.getAttrNetwork());
        assertFalse(UnityAppsFlyer.getAppsFlyerUID().isEmpty());

        UnityAppsFlyer.logRevenueEvent("revenue_iap", 1.99, "USD", "{\"orderId\":\"o1\"}");
        UnityAppsFlyer.logAdRevenue(0.01, "AppLovin", "Max", "USD", "unit-1", null, "Interstitial", null, null);
        String events = AppsFlyerLib.getInstance().getLoggedEvents().toString();
        // [^}]* keeps each match inside one event's braces, so a value logged by another event
        // cannot satisfy it.
        assertTrue(events, events.matches(".*revenue_iap \\{[^}]*af_revenue=1.99[^}]*\\}.*"));
        assertTrue(events, events.matches(".*revenue_iap \\{[^}]*af_currency=USD[^}]*\\}.*"));
        assertTrue(events, events.matches(".*af_iaa_revenue \\{[^}]*af_revenue=0.01.*"));

        // The first conversion callback asks the server for the attribution 10 s later.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && UnityAppsFlyer.getAttrNetwork().isEmpty()) Thread.sleep(100);
        // The wait polls every 100 ms for up to 20 s, twice the 10 s delay. The server's answer
        // then sets the network, turns isOrganic false and adds the campaign to the conversion
        // data.
        assertEquals("googleadwords_int", UnityAppsFlyer.getAttrNetwork());
        assertFalse(UnityAppsFlyer.isOrganic());
        assertTrue(UnityAppsFlyer.getConversionData().contains("\"campaign\":\"spring\""));
        // The signature header must be 64 lowercase hex characters, and customerUserId user-1 must
        // be the last field of the JSON body.
        assertTrue(requests.toString(), requests.toString().matches(".*/appsflyer/attribution [0-9a-f]{64} \\{[^}]*\"customerUserId\":\"user-1\"}.*"));
    }

    @Test
    public void gameAdRevenueReachesAppsFlyerByName() {
        // AppsFlyer as the app set it up at its start.
        UnityAppsFlyer.logAdRevenue(0.0031, "ironsource", "applovin_max", "USD", "unit-7", "level_end", "Interstitial", "INTER", null);
        List<String> events = AppsFlyerLib.getInstance().getLoggedEvents();
        // Only the newest logged event is checked. Each argument must appear under its parameter
        // name in that af_iaa_revenue event.
        String event = events.get(events.size() - 1);
        assertTrue(event, event.startsWith("af_iaa_revenue {"));
        for (String value : new String[]{"af_currency=USD", "af_revenue=0.0031", "af_adrev_network_name=ironsource", "median_name=applovin_max",
                "ad_unit=unit-7", "placement=level_end", "ad_type=Interstitial", "ad_format=INTER"}) {
            assertTrue(event, event.contains(value));
        }
    }

    @Test
    public void aFailedFetchIsReportedAsFailure() throws Exception {
        startApp();
        CountDownLatch done = new CountDownLatch(1);
        List<String> result = new CopyOnWriteArrayList<>();
        // The user id broken puts that word in the request body, so the server answers 500.
        DGAFRepository.INSTANCE.getAttrParams(new DGAFRequest("com.ixnotia.android.unity", "broken"), new DGApiCallback<Map<String, Object>>() {
            public void onSuccess(Map<String, Object> data) { result.add("success " + data); done.countDown(); }
            public void onFailure(int code, String message) { result.add("failure " + code); done.countDown(); }
        });
        // Waits up to 10 s for either callback. The HTTP 500 arrives as failure code -1, not 500.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals("[failure -1]", result.toString());
    }
}
