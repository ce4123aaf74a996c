/*
 * Sets up BaseLinkAnalytics rate control. It starts an asynchronous advertising-id lookup and
 * builds a RateControlContext whose getters read identifiers from UserPrefs and persist them on
 * first use. It then requests the server configuration and installs a ServerControl once a
 * non-null configuration arrives. The adId and userTag fields are shared between the lookup
 * callback, setUserTag and the context getters. Until the callback has run, getDeviceId can return
 * an empty string unless a device id was stored earlier.
 */
package com.melteno.baselink.control;

import android.text.TextUtils;

import com.lanvavo.diguogameshow.MeltenoSta;
import com.lanvavo.diguogameshow.FGHelper;
import com.melteno.baselink.analytics.BaseLinkAnalytics;
import com.melteno.common.AppContext;
import com.melteno.common.UserPrefs;
import com.melteno.rate_control.RateControlContext;
import com.melteno.rate_control.RateControlReporter;
import com.melteno.rate_control.ServerControl;
import com.melteno.rate_control.config.ServerConfiguration;
import com.melteno.rate_control.util.ConfigHelper;

import java.util.UUID;

import org.json.JSONObject;

public class BaseLinkAnalyticsControl {


    /**
     * UserPrefs keys for the persisted identifiers; renaming one makes its getter treat the value
     * as absent and store a new one.
     */
    private static final String deviceIdKey = "baselink_analytics_device_id";
    private static final String uuIdKey = "baselink_analytics_uuid";
    private static final String userTagKey = "baselink_analytics_user_tag";
    private static final String cacheKey = "baselink_analytics_server_config_key";
    private static final String userEnableKey = "baselink_analytics_user_enable";
    private static final String assetFileName = "baselink_analytics_server_config.json";

    private static final String host = "https://config.example";
    private static final String requestPath = "/platform/data_hub/";

    /**
     * Stays null until a non-null server configuration arrives, and stays null if the request
     * yields null.
     */
    public static ServerControl control;
    /**
     * Written by the advertising-id callback, including with an empty value, and read by
     * getDeviceId as the fallback device id.
     */
    private static String adId;
    private static String userTag;

    public static void start() {

        // Runs asynchronously. The field is assigned before the emptiness check, and if the JSON
        // put throws, the super property is simply not set.
        FGHelper.getGoogleAdId(AppContext.getContext(), adId -> {
            BaseLinkAnalyticsControl.adId = adId;
            if (!TextUtils.isEmpty(adId)) {
                JSONObject json = new JSONObject();
                try {
                    json.put("advertising_id", adId);
                } catch (Exception e) {
                    return;
                }
                BaseLinkAnalytics.setPersistentSuperProperties(json);
            }
        });

        RateControlContext context = new RateControlContext() {

            @Override
            public String getAccountId() {
                return "";
            }

            @Override
            public String getDeviceId() {
                // The first non-empty ad id is persisted and then wins for good. A later different
                // ad id never replaces it, and empty is returned until one exists.
                String s = UserPrefs.getStringForKey(deviceIdKey, "");
                if (TextUtils.isEmpty(s) && !TextUtils.isEmpty(adId)) {
                    s = adId;
                    UserPrefs.setStringForKey(deviceIdKey, adId);
                }
                return s;
            }

            @Override
            public String getUuid() {
                // Generated once and reused from storage afterwards, so it survives restarts but
                // not cleared preferences.
                String s = UserPrefs.getStringForKey(uuIdKey, "");
                if (TextUtils.isEmpty(s)) {
                    s = UUID.randomUUID().toString();
                    UserPrefs.setStringForKey(uuIdKey, s);
                }
                return s;
            }

            @Override
            public String getUserTag() {
                // A stored tag takes precedence over the in-memory one. The in-memory tag is only
                // copied into storage when nothing is stored yet.
                String s = UserPrefs.getStringForKey(userTagKey, "");
                if (TextUtils.isEmpty(s) && !TextUtils.isEmpty(userTag)) {
                    s = userTag;
                    UserPrefs.setStringForKey(userTagKey, userTag);
                }
                return s;
            }

            @Override
            public String getCountryCode() {
                return FGHelper.getCountryCode();
            }

            @Override
            public String getAppVersion() {
                return AppContext.getVersion();
            }

            @Override
            public int getUserInstallDay() {
                // Example: 1 active day gives 0 and 5 give 4. The max keeps a 0 day count from
                // producing -1.
                return Math.max(0, MeltenoSta.getAppActiveDays() - 1);
            }

            @Override
            public boolean isLogEnabled() {
                return AppContext.getInstance().isEnableLog();
            }

            @Override
            public boolean isDebug() {
                return AppContext.getInstance().isDebug();
            }
        };

        // Test mode follows the app's debug flag; the cache and user-enable keys name where
        // ConfigHelper keeps its state.
        ConfigHelper.Configuration configuration = new ConfigHelper.Configuration.Builder(
                AppContext.getContext(),
                host,
                requestPath,
                AppContext.getContext().getPackageName()
        ).isTest(AppContext.getInstance().isDebug())
                .assetFileName(assetFileName)
                .cacheKey(cacheKey)
                .userEnableKey(userEnableKey)
                .build();

        RateControlReporter reporter = (eventName, snapshot) -> {

        };

        ConfigHelper.requestServerConfig(configuration, new ConfigHelper.Listener() {
            @Override
            public void onResult(ServerConfiguration serverConfiguration) {
                // A null configuration leaves control and the analytics controller untouched.
                if (serverConfiguration != null) {
                    control = new ServerControl(serverConfiguration, context, reporter, configuration);
                    BaseLinkAnalytics.setController(control);
                }
            }

            @Override
            public void onRefreshFailure(String tag) {
                // 刷新失败
            }

            @Override
            public void onRefreshSuccess(String tag, JSONObject data) {
                // 刷新成功
            }
        });
    }

    /**
     * Null or empty tags are ignored, so a stored tag can never be cleared through this method.
     */
    public static void setUserTag(String tag) {
        if (TextUtils.isEmpty(tag)) return;
        userTag = tag;
        UserPrefs.setStringForKey(userTagKey, tag);
    }
}
