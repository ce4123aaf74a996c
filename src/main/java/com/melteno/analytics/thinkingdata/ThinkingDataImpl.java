/*
 * Routes TA calls by label string to the matching AnalyticsThinkingData instance, with a null
 * label meaning DEFAULT. Each event or property call goes to TAForwardingDispatcher first and then
 * to the instance. Super property, login, logout and distinct id calls use the default instance
 * whatever label is in use. recordBannerRevenue gathers banner revenue in BannerAdDataManager. It
 * is sent as one ad_banner_revenue event when the config's step is reached, or when the app
 * pauses.
 */
package com.melteno.analytics.thinkingdata;

import android.content.Context;
import android.util.Log;

import com.melteno.analytics.thinkingdata.banner.BannerAdConfig;
import com.melteno.analytics.thinkingdata.banner.BannerAdDataManager;
import com.melteno.common.AppContext;
import com.melteno.sdk.TAForwardingDispatcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the TA facade hands its calls to: each label string names a ThinkingData instance. Tracked
 * events, user and super property calls are also forwarded to the TA forwarding listeners.
 */
public class ThinkingDataImpl {
    private static final String TAG = "ThinkingDataImpl";

    public ThinkingDataImpl() {
        // Banner revenue gathered so far is sent when the app goes to the background, if the
        // banner config asks for it.
        AppContext.getInstance().registerAppLifecycleCallbacks(new AppContext.GameLifecycleCallbacks() {
            @Override
            public void onAppDidPause(Context context) {
                BannerAdConfig config = Info.getBannerAdConfig();
                // When the config is unset or does not ask for it, gathered revenue waits until
                // the step is reached.
                if (config != null && config.isNeedTrackWithBack()) {
                    trackBannerRevenue();
                }
            }
        });
    }

    private static AnalyticsThinkingData instance(String label) {
        // valueOf is case sensitive and throws IllegalArgumentException for a string that names no
        // TALabel constant. So "DEFAULT" works, while "default" throws.
        return ThinkingData.sharedInstance(label == null ? TALabel.DEFAULT : TALabel.valueOf(label));
    }

    public void enableTrackRevenue(boolean enable) {
        // Only the default instance's switch changes here. trackAdRevenue checks the switch of the
        // instance its label names.
        instance(null).setEnableTrackRevenue(enable);
    }

    public void track(String label, String eventName, JSONObject properties) {
        // The forwarders get the properties as passed, before the instance tracks them.
        TAForwardingDispatcher.dispatchTrack(eventName, properties);
        instance(label).track(eventName, properties);
    }

    public boolean isOn(String label) {
        return instance(label).isOn();
    }

    public void userAdd(String label, JSONObject properties) {
        TAForwardingDispatcher.dispatchUserAdd(properties);
        instance(label).userAdd(properties);
    }

    public void unsetSuperProperty(String... names) {
        TAForwardingDispatcher.dispatchUnsetSuperProperties(names);
        instance(null).unsetSuperProperty(names);
    }

    public void setSuperProperties(JSONObject properties) {
        TAForwardingDispatcher.dispatchSetSuperProperties(properties);
        instance(null).setSuperProperty(properties);
    }

    public void clearSuperProperties() {
        TAForwardingDispatcher.dispatchClearSuperProperties();
        instance(null).clearSuperProperty();
    }

    public void userSet(String label, JSONObject properties) {
        TAForwardingDispatcher.dispatchUserSet(properties);
        instance(label).setUserProperty(properties);
    }

    public void userSetOnce(String label, JSONObject properties) {
        TAForwardingDispatcher.dispatchUserSetOnce(properties);
        instance(label).setOnceUserProperty(properties);
    }

    public void userAppend(String label, JSONObject properties) {
        TAForwardingDispatcher.dispatchUserAppend(properties);
        instance(label).userAppend(properties);
    }

    public void userUnset(String label, String... names) {
        TAForwardingDispatcher.dispatchUserUnset(names);
        instance(label).unsetUserProperty(names);
    }

    public void userDelete(String label) {
        TAForwardingDispatcher.dispatchUserDelete();
        instance(label).userDelete();
    }

    public void login(String accountId) {
        TAForwardingDispatcher.dispatchLogin(accountId);
        instance(null).login(accountId);
    }

    public void logout() {
        TAForwardingDispatcher.dispatchLogout();
        instance(null).logout();
    }

    public String getDistinctId() {
        // The distinct id is the default instance's guest id.
        return instance(null).getGuestId();
    }

    /**
     * The attribution becomes user properties of the instance.
     */
    public void setAttribution(String label, String adid, String network, String campaign, String adgroup,
                               String creative, String trackerName, String clickLabel) {
        // The keys are fixed names. A null argument makes put remove that key, so it is left out
        // of the user properties.
        JSONObject attr = new JSONObject();
        try {
            attr.put("adjust_adid", adid);
            attr.put("network", network);
            attr.put("campaign", campaign);
            attr.put("adgroup", adgroup);
            attr.put("creative", creative);
            attr.put("tracker_name", trackerName);
            attr.put("click_label", clickLabel);
        } catch (JSONException e) {
            Log.e(TAG, "setAttribution: " + e);
        }
        TAForwardingDispatcher.dispatchUserSet(attr);
        // The same attribution object goes first to the forwarders, then to the instance the label
        // names.
        instance(label).setUserProperty(attr);
    }

    /**
     * A shown ad's transaction id becomes the playing_ad_id and last_ad_id super properties, so
     * the events that follow carry it.
     */
    public void trackAdImpression(String label, JSONObject adProperties, String transactionId) {
        JSONObject ids = new JSONObject();
        try {
            // Both keys carry the same id. It is set on the forwarders and the instance before
            // ad_show is tracked below.
            ids.put("playing_ad_id", transactionId);
            ids.put("last_ad_id", transactionId);
        } catch (JSONException e) {
            Log.e(TAG, "trackAdImpression: " + e);
        }
        TAForwardingDispatcher.dispatchSetSuperProperties(ids);
        instance(label).setSuperProperty(ids);
        track(label, "ad_show", adProperties);
    }

    /**
     * Per-ad revenue is sent only while revenue tracking is enabled.
     */
    public void trackAdRevenue(String label, JSONObject adProperties, Double ecpm) {
        // With tracking disabled, nothing is added to adProperties and no event is sent.
        if (!instance(label).isEnableTrackRevenue()) return;
        try {
            // ecpm is per thousand impressions, so revenue is ecpm / 1000. An ecpm of 2.5 gives
            // ad_ecpm 2.5 and revenue 0.0025. A null ecpm sends both as 0.
            double value = ecpm == null ? 0 : ecpm;
            // Requires a non-null adProperties. The caller's own object gains these two keys.
            adProperties.put("ad_ecpm", value);
            adProperties.put("revenue", value / 1000);
        } catch (JSONException e) {
            Log.e(TAG, "trackAdRevenue: " + e);
        }
        track(label, "ad_revenue", adProperties);
    }

    /**
     * Banner revenue is gathered per ad unit and sent as one event once the number of banner
     * revenues reaches the config's step for the user's install day.
     */
    public void recordBannerRevenue(Double revenue, String mediation, String platform, String unitId, String networkUnitId) {
        BannerAdConfig config = Info.getBannerAdConfig();
        // The banner config must be set and the default instance's revenue switch on. Otherwise
        // the revenue is dropped, not gathered.
        if (config == null || !instance(null).isEnableTrackRevenue()) return;
        BannerAdDataManager manager = BannerAdDataManager.shared();
        // String.valueOf turns a null argument into the string "null", so every stored text field
        // is non-null.
        manager.addAdData(revenue == null ? 0 : revenue, String.valueOf(mediation), String.valueOf(platform),
                String.valueOf(unitId), String.valueOf(networkUnitId));
        ThinkingDataListener listener = instance(null).getListener();
        // Without a listener the install day counts as 0, so the step for day 0 applies.
        int installDay = listener == null ? 0 : listener.getUserInstallDay();
        // For example, with a step of 5 for this install day, the call that brings total times to
        // 5 or more tracks the gathered data at once.
        if (manager.getTotalTimes() >= config.getStep(installDay)) {
            trackBannerRevenue();
        }
    }

    private void trackBannerRevenue() {
        BannerAdDataManager manager = BannerAdDataManager.shared();
        // With no gathered banner revenue, this returns early, so a pause with an empty manager
        // sends no event.
        if (manager.getTotalTimes() == 0) return;
        try {
            JSONObject properties = new JSONObject();
            properties.put("banner_data", new JSONArray(manager.getData()));
            properties.put("times", manager.getTotalTimes());
            // A null label sends it to the default instance, through the forwarders like any
            // tracked event.
            track(null, "ad_banner_revenue", properties);
            // reset runs only after track returns. If building the JSON throws, it is skipped and
            // the gathered data is kept.
            manager.reset();
        } catch (JSONException e) {
            Log.e(TAG, "trackBannerRevenue: " + e);
        }
    }
}
