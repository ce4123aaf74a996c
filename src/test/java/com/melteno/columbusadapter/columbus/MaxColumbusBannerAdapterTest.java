/*
 * Creates the Columbus MAX banner adapter by reflection, as MAX does, then checks its version,
 * initialization and banner load, and that banner events reach the listener. initialize() turns
 * the completion callback into a "status:error" string and reads it right after the call, so it
 * expects the callback before initialize returns. The load test idles the main looper, then
 * inspects the loaded banner's title, body and button views. It also checks that clicks stop being
 * reported after onDestroy.
 */
package com.melteno.columbusadapter.columbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.adapter.MaxAdViewAdapter;
import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.sdk.AppLovinSdk;
import com.melteno.columbusadapter.R;
import com.zeus.gmc.sdk.mobileads.columbus.ad.AdGlobalSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MaxColumbusBannerAdapterTest {
    /**
     * Listener callback names in the order they were received.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * The view handed to onAdViewAdLoaded, kept for the view and click checks.
     */
    private View loadedView;

    /** What MAX hands the adapter: server parameters and the custom "unitId". */
    private static class Params implements MaxAdapterInitializationParameters, MaxAdapterResponseParameters {
        final Bundle server = new Bundle();
        final Bundle custom = new Bundle();

        @Override public String getAdUnitId() { return "max-unit"; }
        @Override public Bundle getServerParameters() { return server; }
        @Override public Bundle getCustomParameters() { return custom; }
        @Override public Boolean hasUserConsent() { return true; }
        @Override public String getBidResponse() { return null; }
    }

    /**
     * Puts appId into the server parameters under app_id and returns status:error from the
     * completion callback, or null if the callback had not run when initialize returned.
     */
    private String initialize(MaxAdapter adapter, String appId, Activity activity) {
        Params params = new Params();
        params.server.putString("app_id", appId);
        String[] result = new String[1];
        adapter.initialize(params, activity, (status, error) -> result[0] = status + ":" + error);
        return result[0];
    }

    @Test
    public void maxLoadsTheBannerByNameAndGetsItsEvents() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // MAX creates a custom network adapter from its class name.
        MaxAdapter adapter = (MaxAdapter) Class.forName("com.melteno.columbusadapter.columbus.MaxColumbusBannerAdapter")
                .getConstructor(AppLovinSdk.class).newInstance(AppLovinSdk.getInstance(activity));
        // MAX reports the adapter's own version beside its network SDK's.
        assertEquals("13.0.1.2.2", adapter.getAdapterVersion());

        // An app_id with no '#' fails with an invalid format message, while 'market#key' is
        // accepted.
        assertEquals("INITIALIZED_FAILURE:Invalid app_id format", initialize(adapter, "market-without-key", activity));
        assertEquals("INITIALIZED_SUCCESS:null", initialize(adapter, "market#key", activity));
        // Initializing again still succeeds, and AdGlobalSdk's count stays at 1.
        assertEquals("INITIALIZED_SUCCESS:null", initialize(adapter, "market#key", activity));
        assertEquals(1, AdGlobalSdk.getInitializeCount());

        Params params = new Params();
        // The Columbus unit id comes from the custom parameters under unitId; the banner texts
        // below echo it.
        params.custom.putString("unitId", "col-1");
        ((MaxAdViewAdapter) adapter).loadAdViewAd(params, MaxAdFormat.BANNER, activity, new MaxAdViewAdapterListener() {
            @Override public void onAdViewAdLoaded(View adView) { loadedView = adView; events.add("loaded"); }
            @Override public void onAdViewAdLoadFailed(MaxAdapterError error) { events.add("failed:" + error.getCode()); }
            @Override public void onAdViewAdDisplayed() { events.add("displayed"); }
            @Override public void onAdViewAdClicked() { events.add("clicked"); }
        });
        // The load completes through the main looper, so it is idled before checking the view.
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(loadedView);
        assertEquals("Ad col-1", ((TextView) loadedView.findViewById(R.id.titleView)).getText().toString());
        assertEquals("Sponsored content for col-1", ((TextView) loadedView.findViewById(R.id.bodyView)).getText().toString());
        assertEquals("Install", ((TextView) loadedView.findViewById(R.id.actionButton)).getText().toString());
        loadedView.performClick();
        // displayed follows loaded without any action, and the click adds clicked.
        assertEquals(List.of("loaded", "displayed", "clicked"), events);

        // After onDestroy a further click adds no fourth event.
        adapter.onDestroy();
        loadedView.performClick();
        assertEquals(3, events.size());
    }
}
