package com.ixnotia.android.unity;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

/**
 * The app as a device installs it (the host's part): the manifest's normal permissions are granted
 * before the app's own start runs. robolectric.properties names it as the application of every test.
 */
public class InstalledGlobalApplication extends GlobalApplication {
    @Override
    public void onCreate() {
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        super.onCreate();
    }
}
