/*
 * Runs BaseLink end to end under Robolectric: a local HttpServer serves the remote game function
 * settings and collects each posted event batch into uploaded, while the analytics listener fills
 * sessionStarts and superProperties. The helper methods filter those lists by event name,
 * exception type or ANR source. waitFor polls them because uploads and monitors finish on other
 * threads. Before initBaseLink, the test seeds traces from the previous run: exit info, a watchdog
 * record, a native crash file and a UI trail, so startup has them to report. A second test checks
 * that SigQuitStorage keeps records without event ids and returns stored fields whole.
 */
package com.melteno.baselink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.os.Looper;

import com.ixnotia.android.unity.UnityPlayerActivity;
import com.lanvavo.diguogameshow.MeltenoGameShow;
import com.lanvavo.diguogameshow.anr.AnrManager;
import com.lanvavo.diguogameshow.anr.sigquit.SigQuitRecord;
import com.lanvavo.diguogameshow.anr.sigquit.SigQuitStorage;
import com.lanvavo.diguogameshow.anr.watchdog.WatchDogStorage;
import com.melteno.baselink.session.SessionConfig;
import com.melteno.common.AppConfig;
import com.melteno.common.AppContext;
import com.melteno.engage.growth.core.GrowthConfig;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class BaseLinkTest {
    /**
     * Event objects from every batch the /events handler receives; synchronized because the server
     * thread adds to it while the test thread reads it through uploads().
     */
    private final List<JSONObject> uploaded = Collections.synchronizedList(new ArrayList<>());
    /**
     * Properties of every onTrack call; the test expects one entry per session start.
     */
    private final List<JSONObject> sessionStarts = Collections.synchronizedList(new ArrayList<>());
    /**
     * Properties from each onSetSuperProperties call; heartbeat checks read its last entry.
     */
    private final List<JSONObject> superProperties = Collections.synchronizedList(new ArrayList<>());

    /**
     * Polls condition every 50 ms until it returns true, failing with an AssertionError naming
     * what after about 8 s of wall-clock time; an exception thrown by condition propagates at
     * once.
     */
    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 8000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out: " + what);
            Thread.sleep(50);
        }
    }

    /**
     * Returns the properties object of each uploaded event named event; a non-null type also
     * requires exception_type to equal it, while null matches any type.
     */
    private List<JSONObject> uploads(String event, String type) {
        List<JSONObject> found = new ArrayList<>();
        // The list is locked while iterating because a synchronizedList does not guard iteration
        // and the server thread may add meanwhile.
        synchronized (uploaded) {
            for (JSONObject e : uploaded) {
                JSONObject p = e.optJSONObject("properties");
                if (e.optString("event_name").equals(event) && (type == null || type.equals(p.optString("exception_type")))) {
                    found.add(p);
                }
            }
        }
        return found;
    }

    /**
     * Counts uploaded dg_anr_event events whose anr_source equals source.
     */
    private int anrUploads(String source) {
        int n = 0;
        for (JSONObject p : uploads("dg_anr_event", null)) {
            if (source.equals(p.optString("anr_source"))) n++;
        }
        return n;
    }

    /**
     * Counts the ANR records the manager currently holds whose source equals source.
     */
    private int records(String source) {
        int n = 0;
        for (AnrManager.StoredAnrRecord r : MeltenoGameShow.getAnrManager().getStoredAnrRecords()) {
            if (source.equals(r.source)) n++;
        }
        return n;
    }

    @Test
    public void initBaseLinkRunsSessionsMonitorsAndUploads() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Port 0 lets the OS pick a free port, read back later through getAddress; backlog 0 takes
        // the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Adds the events array of each posted body to uploaded; a body that fails to parse is
        // dropped, but every request still gets 200 with no body (length -1).
        server.createContext("/events", ex -> {
            try {
                JSONArray events = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("events");
                for (int i = 0; i < events.length(); i++) uploaded.add(events.getJSONObject(i));
            } catch (Exception ignored) {
            }
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.start();
        // Saved so the finally block can restore the JVM-wide handler that this test replaces.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Throwables reaching the handler installed before initBaseLink; the crash check expects
        // the uncaught exception to arrive here too.
        List<Throwable> chained = Collections.synchronizedList(new ArrayList<>());
        try {
            // the game function settings, fetched from GrowthConfig's URL and kept for the next start
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // Turns on the low-memory, watchdog and SIGQUIT monitors, sets
            // baselink_taforward_enable to false and points uploads at this server's /events.
            byte[] settings = new JSONObject().put("game_function_setting", new JSONObject().put("baselink_server_url", base + "/events")
                    .put("baselink_taforward_enable", false).put("bl_low_memory_open", true)
                    .put("bl_anr_watchdog_open", true).put("bl_anr_sigquit_open", true)).toString().getBytes(StandardCharsets.UTF_8);
            // Serves the settings at the path the template below fills with the package name.
            server.createContext("/projconfig9/" + app.getPackageName() + "/app.json", ex -> {
                ex.sendResponseHeaders(200, settings.length);
                ex.getResponseBody().write(settings);
                ex.close();
            });
            GrowthConfig.setRemoteConfigUrlTemplate(base + "/projconfig9/%s/app.json");
            GrowthConfig.setConfigProvider(null);
            GrowthConfig.setupDefaultProviderIfNeeded();
            // The fetch is asynchronous, so the test waits until baselink_server_url is readable
            // before BaseLink starts.
            waitFor("settings fetched", () -> !GrowthConfig.getStringConfig("baselink_server_url", "").isEmpty());
            // a foreground ANR that the system recorded for the previous run, after that run's anchor
            app.getSharedPreferences("baselink_exit_monitor", Context.MODE_PRIVATE).edit()
                    .putLong("last_exit_timestamp", System.currentTimeMillis() - 120_000).commit();
            // A timestamp of now-100 000 ms lies 20 s after the stored last_exit_timestamp of
            // now-120 000 ms; the test later expects exactly one exit_info ANR upload from this
            // entry.
            shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).addApplicationExitInfo(
                    ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder().setReason(ApplicationExitInfo.REASON_ANR)
                            .setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                            .setTimestamp(System.currentTimeMillis() - 100_000).setProcessName(app.getPackageName()).setPid(41).build());
            // an ANR the watchdog stored in the previous run
            new WatchDogStorage(app).storeRecord(new WatchDogStorage.WatchDogRecord(
                    System.currentTimeMillis() - 60_000, 5200, "at Game.loop", "watchdog", "watchdog_1_2"));
            // a native abort recorded in the previous run, with that run's page trail
            java.io.File crashRecord = new java.io.File(app.getFilesDir(), "baselink_native_crash_v1.bin");
            // The report key expected later, 1700000000000|6|78, joins this record's timestamp_ms,
            // signal_number and thread_id with '|'.
            java.nio.file.Files.writeString(crashRecord.toPath(), "{\"signal_name\":\"SIGABRT\",\"signal_number\":6,"
                    + "\"signal_code\":-6,\"timestamp_ms\":1700000000000,\"process_id\":77,\"thread_id\":78}");
            // This trail should come back as the native crash upload's ui_trail.
            app.getSharedPreferences("baselink_ui_trail", Context.MODE_PRIVATE).edit().putString("current_trail", "enter:Shop").commit();
            // Sets up AppContext with the test application before BaseLink starts.
            AppContext.getInstance().onCreate(new AppConfig(app, false, false, UnityPlayerActivity.class.getName()));
            // Installed before initBaseLink; the crash check below expects the exception to still
            // reach it.
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> chained.add(e));

            // The first session start is tracked synchronously, since the next line reads
            // sessionStarts.get(0) without waiting.
            BaseLinkHelper.initBaseLink("sta-app", "sign-key", new BaseLinkHelper.AnalyticsEventListener() {
                public void onTrack(String eventName, JSONObject properties) { sessionStarts.add(properties); }
                public void onSetSuperProperties(JSONObject properties) { superProperties.add(properties); }
            });
            // The start event carries the live session id as dgSessionId.
            assertEquals(BaseLink.getSessionId(), sessionStarts.get(0).getString("dgSessionId"));

            // heartbeats carry the session length; ended, the length comes with the next start
            SessionConfig config = new SessionConfig();
            // A short heartbeat interval lets the duration update arrive well inside waitFor's 8 s
            // limit.
            config.setHeartbeatInterval(1);
            BaseLink.configure(config);
            // Waits for a super properties update whose thisSessionDuration has grown past zero.
            waitFor("heartbeat", () -> superProperties.get(superProperties.size() - 1).getLong("thisSessionDuration") > 0);
            // Ending and then starting a session gives the second start event, which must carry
            // the ended session's length, at least 1000 ms here.
            BaseLink.endCurrentSession();
            BaseLink.startNewSession();
            assertEquals(2, sessionStarts.size());
            assertTrue(sessionStarts.get(1).getLong("lastSessionDuration") >= 1000);

            Thread crashing = new Thread(() -> { throw new IllegalStateException("boom"); });
            crashing.start();
            // join makes sure the thread has died and its uncaught exception has gone through the
            // default handler before the check.
            crashing.join();
            assertEquals("boom", chained.get(0).getMessage());

            // Two critical trim-memory calls are made, yet the wait below expects exactly one
            // low_memory upload.
            app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
            app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);

            // Waits for exact counts: the seeded watchdog ANR, the crash, one low_memory event and
            // both session starts, all posted from background threads.
            waitFor("uploads", () -> anrUploads("watchdog") == 1 && uploads("dg_app_exception", "crash").size() == 1
                    && uploads("dg_app_exception", "low_memory").size() == 1 && uploads("dg_session_start", null).size() == 2);
            assertEquals("boom", uploads("dg_app_exception", "crash").get(0).getString("exception_reason"));
            // The native crash comes from the seeded file and is uploaded with the previous run's
            // page trail.
            JSONObject nativeCrash = uploads("dg_app_exception", "native_crash").get(0);
            assertEquals("1700000000000|6|78", nativeCrash.getString("native_crash_report_key"));
            assertEquals("enter:Shop", nativeCrash.getString("ui_trail"));
            // The crash file is removed once its report is made.
            waitFor("native crash record cleared", () -> !crashRecord.exists());
            String anrKey = uploads("dg_anr_event", null).get(0).getString("anr_report_key");
            // After the upload, the ANR's report key shows up in the reported_anr_keys string of
            // the baselink_monitor_anr preferences.
            waitFor("upload confirmed", () -> app.getSharedPreferences("baselink_monitor_anr", Context.MODE_PRIVATE)
                    .getString("reported_anr_keys", "").contains(anrKey));

            // the main thread leaves the watchdog's tick unrun past the 5 s timeout: a new ANR is stored
            ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
            // Two records are expected: the one seeded for the previous run plus the new one.
            waitFor("watchdog ANR", () -> records("watchdog") == 2);
            // the native SIGQUIT source's record comes back too
            MeltenoGameShow.getAnrManager().testSigquitHandler();
            // Exactly one sigquit record is stored after the test handler call.
            assertEquals(1, records("sigquit"));

            // the previous run's exit info, collected in the background, is handed over on the main thread
            waitFor("the previous run's exit-info ANR", () -> {
                // The main looper is idled on each poll so work posted to it from the background
                // collection gets to run.
                shadowOf(Looper.getMainLooper()).idle();
                return anrUploads("exit_info") == 1;
            });
        } finally {
            // Runs even on failure: ends the session, stops the ANR manager if one was created,
            // restores the handler and stops the server.
            BaseLink.endCurrentSession();
            if (MeltenoGameShow.getAnrManager() != null) MeltenoGameShow.getAnrManager().stop();
            Thread.setDefaultUncaughtExceptionHandler(previous);
            server.stop(0);
        }
    }

    @Test
    public void sigquitRecordsKeepTheirEventIds() {
        // Stored records come back last-stored first: the record with time 3000 is read back at
        // index 0.
        SigQuitStorage storage = new SigQuitStorage(RuntimeEnvironment.getApplication());
        // records that the native layer gave no event id are each kept, not taken as duplicates
        assertTrue(storage.storeRecord(new SigQuitRecord(1000, 3, "at a", "SIGQUIT", null)));
        assertTrue(storage.storeRecord(new SigQuitRecord(2000, 3, "at b", "SIGQUIT", "")));
        // an event id holding the separator comes back whole
        SigQuitRecord stored = new SigQuitRecord(3000, 3, "at c", "SIGQUIT", "sigquit|7");
        // the process that hung, not the one that reads the record back
        stored.pid = 4242;
        stored.packageName = "com.ixnotia.android.unity";
        stored.appVersion = "1.2.3";
        storage.storeRecord(stored);
        List<SigQuitRecord> records = storage.getStoredRecords();
        // Three records come back, so neither missing id was counted as a duplicate of the other.
        assertEquals(3, records.size());
        assertEquals("sigquit|7", records.get(0).eventId);
        assertEquals("at c", records.get(0).stackTrace);
        assertEquals(Arrays.asList(4242, "com.ixnotia.android.unity", "1.2.3"),
                Arrays.asList(records.get(0).pid, records.get(0).packageName, records.get(0).appVersion));
    }
}
