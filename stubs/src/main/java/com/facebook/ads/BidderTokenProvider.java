// Stand-in for Meta Audience Network (an ad service that is not rebuilt here): called members only.
// The bidder token is computed from the app's package name and the device's ANDROID_ID.
package com.facebook.ads;

import android.content.Context;
import android.provider.Settings;

import java.util.UUID;

public final class BidderTokenProvider {
    public static String getBidderToken(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return UUID.nameUUIDFromBytes((context.getPackageName() + androidId).getBytes()).toString();
    }
}
