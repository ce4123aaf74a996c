/*
 * Sets up the Google Mobile Ads SDK and pulls the loaded Google ad objects out of an AppLovin MAX
 * ad. initAdmob writes the privacy string and, when test ads are enabled, registers the device as
 * a test device. It then starts SDK initialization off the calling thread and returns the callback
 * on the main thread through notifyInitComplete. The four ad getters each call getAdmobMAXAdapter
 * first, then read one private field of the returned GoogleMediationAdapter by reflection. Any
 * failed lookup yields null, and in a debug build it also kills the process.
 */
package com.melteno.admobadapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Process;
import android.provider.Settings;

import com.applovin.impl.mediation.h;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.adapters.GoogleMediationAdapter;
import com.melteno.common.AppContext;
import com.melteno.googlead.common.fundation.json.Callback0;
import com.melteno.googlead.common.model.DataTransferStation;
import com.melteno.googlead.common.utils.DGAdHandler;
import com.melteno.googlead.common.utils.DGAdLog;
import com.melteno.googlead.common.utils.DGAdUtil;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.rewarded.RewardedAd;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Locale;

public class AdmobHelper {
    private static final String TAG = "AdmobHelper";
    //region 初始化
    private static final String DEFAULT_SHARED_PREFERENCES_SUFFIX = "_preferences";
    /**
     * Key written into the default preferences file, with its value chosen from the consent flag
     * in initAdmob.
     */
    private static final String IAB_US_PRIVACY_STRING = "IABUSPrivacy_String";

    /**
     * Every path ends in notifyInitComplete: normal completion, an exception thrown inside
     * initialize, or an exception thrown before the async hand-off. A null callback is accepted.
     */
    public static void initAdmob(Context context, boolean agreedGdpr, Callback0 callback) {
        try {
            // 写入 US Privacy 字符串
            SharedPreferences sharedPreferences = context.getSharedPreferences(
                    context.getPackageName() + DEFAULT_SHARED_PREFERENCES_SUFFIX, Context.MODE_PRIVATE);
            // The file name is the package name plus "_preferences", which is the app's default
            // SharedPreferences file. SDKs that read that file find this key there. A user who agreed
            // to the GDPR terms gets "1YNN"; everyone else gets "1YYN".
            sharedPreferences
                    .edit()
                    .putString(IAB_US_PRIVACY_STRING, agreedGdpr ? "1YNN" : "1YYN")
                    .apply();
            //内部测试设备添加
            if (DataTransferStation.INSTANCE.isTestAdEnabled()) {
                // The test-device id is the MD5 of ANDROID_ID, upper-cased. When md5 returns null,
                // no request configuration is set and the SDK keeps its default one.
                String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                String md5 = DGAdUtil.md5(androidId);
                if (md5 != null) {
                    RequestConfiguration configuration =
                            new RequestConfiguration.Builder()
                                    .setTestDeviceIds(Collections.singletonList(md5.toUpperCase(Locale.getDefault())))
                                    .build();
                    // This is set before MobileAds.initialize is scheduled below, so the test
                    // device list is already in place when initialization starts.
                    MobileAds.setRequestConfiguration(configuration);
                }
            }
            // Initialization runs through AppContext.async rather than on the caller's thread. The
            // outer catch only sees failures thrown before this hand-off; failures thrown by
            // initialize are caught by the inner block.
            AppContext.async(() -> {
                try {
                    MobileAds.initialize(context, status -> {
                        DGAdLog.INSTANCE.d(TAG, "MobileAds onInitializationComplete");
                        notifyInitComplete(callback);
                    });
                } catch (Exception e) {
                    DGAdLog.INSTANCE.d(TAG, "MobileAds initialize fail: " + e.getMessage());
                    notifyInitComplete(callback);
                }
            });
        } catch (Exception e) {
            DGAdLog.INSTANCE.d(TAG, "MobileAds initialize fail: " + e.getMessage());
            notifyInitComplete(callback);
        }
    }

    /**
     * Posts through DGAdHandler so the callback runs on the main thread, whichever thread finished
     * initialization. The null check happens inside the posted task.
     */
    private static void notifyInitComplete(Callback0 callback) {
        DGAdHandler.INSTANCE.postInMain(() -> {
            if (callback != null) {
                callback.onCallback();
            }
        });
    }
    //endregion

    // 通过反射从 AppLovin 内部对象中取出 Google 适配器
    public static GoogleMediationAdapter getAdmobMAXAdapter(MaxAd ad) {
        // Two reflective hops: field m, declared on com.applovin.impl.q2, is read from the MaxAd
        // to get an h instance, and field g of that h is cast to the adapter. Only the three
        // listed exception types are caught; any other failure propagates to the caller.
        try {
            Class<?> aClass = Class.forName("com.applovin.impl.q2");
            Field mField = aClass.getDeclaredField("m");
            mField.setAccessible(true);
            h impl = (h) mField.get(ad);
            Field gField = h.class.getDeclaredField("g");
            gField.setAccessible(true);
            return (GoogleMediationAdapter) gField.get(impl);
        } catch (NoSuchFieldException | ClassNotFoundException | IllegalAccessException e) {
            e.printStackTrace();
            // A missing class or field is fatal only in debug builds, where the process is killed
            // so the mismatch shows at once. Other builds print the stack trace and fall through
            // to return null.
            if (AppContext.getInstance().isDebug()) {
                Process.killProcess(Process.myPid());
            }
        }
        return null;
    }

    /**
     * Returns the AdView stored in the adapter's adView field. It returns null when the adapter
     * could not be reached, the field cannot be read, or the field itself holds null. The three
     * getters below repeat this with other field names.
     */
    public static AdView getBannerAdView(MaxAd ad) {
        GoogleMediationAdapter googleMediationAdapter = getAdmobMAXAdapter(ad);
        if (googleMediationAdapter == null) return null;
        try {
            Field gField = GoogleMediationAdapter.class.getDeclaredField("adView");
            gField.setAccessible(true);
            return (AdView) gField.get(googleMediationAdapter);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
            if (AppContext.getInstance().isDebug()) {
                Process.killProcess(Process.myPid());
            }
        }
        return null;
    }

    /**
     * Same lookup as getBannerAdView, but it reads the nativeAd field.
     */
    public static NativeAd getNativeAd(MaxAd ad) {
        GoogleMediationAdapter googleMediationAdapter = getAdmobMAXAdapter(ad);
        if (googleMediationAdapter == null) return null;
        try {
            Field gField = GoogleMediationAdapter.class.getDeclaredField("nativeAd");
            gField.setAccessible(true);
            return (NativeAd) gField.get(googleMediationAdapter);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
            if (AppContext.getInstance().isDebug()) {
                Process.killProcess(Process.myPid());
            }
        }
        return null;
    }

    public static InterstitialAd getInterstitialAd(MaxAd ad) {
        GoogleMediationAdapter googleMediationAdapter = getAdmobMAXAdapter(ad);
        if (googleMediationAdapter == null) return null;
        try {
            Field gField = GoogleMediationAdapter.class.getDeclaredField("interstitialAd");
            gField.setAccessible(true);
            return (InterstitialAd) gField.get(googleMediationAdapter);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
            if (AppContext.getInstance().isDebug()) {
                Process.killProcess(Process.myPid());
            }
        }
        return null;
    }

    public static RewardedAd getRewardedAd(MaxAd ad) {
        GoogleMediationAdapter googleMediationAdapter = getAdmobMAXAdapter(ad);
        if (googleMediationAdapter == null) return null;
        try {
            Field gField = GoogleMediationAdapter.class.getDeclaredField("rewardedAd");
            gField.setAccessible(true);
            return (RewardedAd) gField.get(googleMediationAdapter);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
            if (AppContext.getInstance().isDebug()) {
                Process.killProcess(Process.myPid());
            }
        }
        return null;
    }

}
