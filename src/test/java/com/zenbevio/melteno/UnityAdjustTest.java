package com.zenbevio.melteno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;
import com.ixnotia.android.unity.UnityPlayerActivity;
import com.melteno.common.AppConfig;
import com.melteno.common.AppContext;
import com.melteno.common.util.Util;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UnityAdjustTest {

    private static String adjustLog() {
        StringBuilder sb = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Adjust")) sb.append(item.msg).append('\n');
        return sb.toString();
    }

    @Test
    public void eventsAndRevenueReachAdjust() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Install-time permissions, as a device grants them.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        AppContext.getInstance().onCreate(new AppConfig(app, false, true, UnityPlayerActivity.class.getName()));
        AdjustConfig config = new AdjustConfig(app, Util.getMetaData("Adjust_App_Token"), AdjustConfig.ENVIRONMENT_SANDBOX);
        config.setLogLevel(LogLevel.VERBOSE);
        UnityAdjust.onCreate(app, config);
        assertNotNull(UnityAdjust.getInstance().getImpl());
        Adjust.setOfflineMode(true);
        Adjust.onResume();

        UnityAdjust.trackWithPartnerParameters(UnityAdjust.getEventTokenByName("dr_level"), new JSONObject().put("level_complete", "3"));
        UnityAdjust.onEventIapRevenue(1.99, "USD", "GPA.1");
        UnityAdjust.trackAdRevenue(true, "unit-1", "net-1", "AppLovin", 0.01, "USD");
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end && !adjustLog().contains("ad_revenue")) Thread.sleep(50);
        String log = adjustLog();
        assertTrue(log.contains("evdrlv"));
        assertTrue(log.contains("eviapr"));
        assertTrue(log.contains("ad_revenue"));
    }

    @Test
    public void attributionToJsonAndOrganic() throws Exception {
        AdjustAttribution attribution = new AdjustAttribution();
        attribution.network = "Google Ads";
        attribution.campaign = "spring";
        attribution.adid = "a1";
        JSONObject json = UnityAdjust.attrToJson(attribution);
        assertEquals("Google Ads", json.getString("network"));
        assertEquals("spring", json.getString("campaign"));
        assertEquals("a1", json.getString("adid"));
        assertFalse(UnityAdjust.isOrganic(attribution));
        attribution.network = "Organic";
        assertTrue(UnityAdjust.isOrganic(attribution));
    }
}
