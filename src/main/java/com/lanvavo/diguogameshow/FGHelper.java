/*
 * Static helpers for the game show: detaching a view from its parent, converting dips to pixels,
 * fetching the advertising id off the calling thread and reading the country code from MeltenoSta.
 */
package com.lanvavo.diguogameshow;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Small view, unit and device helpers of the game show.
 */
public class FGHelper {

    public interface GoogleAdIdListener {
        void onGoogleAdId(String adId);
    }

    public static void removeView(View view) {
        // Does nothing for a null view or for one whose parent is not a ViewGroup.
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    public static int dipsToIntPixels(float dips, Context context) {
        // Adding 0.5 before the cast rounds positive results to the nearest pixel: 10 dips at
        // density 1.5 gives 15.0, which becomes 15, and 1 dip at 1.75 gives 2.25, which becomes 2.
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips,
                context.getResources().getDisplayMetrics()) + 0.5f);
    }

    /**
     * Looks the advertising id up on a background thread and hands it to the listener on that
     * thread; "" when it is unavailable.
     */
    public static void getGoogleAdId(final Context context, final GoogleAdIdListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String id = "";
                try {
                    // This lookup blocks, which is why it runs on its own thread. Any failure
                    // leaves id empty, and the listener is still called.
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    if (info != null && info.getId() != null) {
                        id = info.getId();
                    }
                } catch (Exception e) {
                    android.util.Log.w("fungame", "getGoogleAdId failed: " + e);
                }
                listener.onGoogleAdId(id);
            }
        }, "fg-adid").start();
    }

    public static String getCountryCode() {
        return MeltenoSta.getCountryCode();
    }
}
