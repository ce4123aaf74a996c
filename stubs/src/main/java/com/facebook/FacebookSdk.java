// Stand-in for the Facebook Android SDK's com.facebook.FacebookSdk (the sign-in service is not rebuilt): initialising
// reads the app id from the manifest's com.facebook.sdk.ApplicationId meta-data and fails without it.
package com.facebook;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Here getApplicationId returns null before sdkInitialize has run, whereas the Facebook SDK throws
 * because it is not initialized.
 */
public final class FacebookSdk {
    private static Context sContext;
    private static String sApplicationId;

    public static String getSdkVersion() {
        return "19.0.0";
    }

    public static synchronized boolean isInitialized() {
        return sContext != null;
    }

    @Deprecated
    public static synchronized void sdkInitialize(Context context) {
        Bundle metaData = null;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            metaData = info.metaData;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        String appId = metaData != null ? metaData.getString("com.facebook.sdk.ApplicationId") : null;
        if (appId == null || appId.isEmpty()) {
            throw new FacebookException("A valid Facebook app id must be set in the AndroidManifest.xml");
        }
        sApplicationId = appId;
        sContext = context.getApplicationContext();
    }

    public static String getApplicationId() {
        return sApplicationId;
    }
}
