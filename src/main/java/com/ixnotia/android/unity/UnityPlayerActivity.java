/*
 * Extends Unity's player activity to tie the ad mediation manager to the activity lifecycle. It
 * also forwards activity results to UnityFB and permission results to Permissions. onCreate builds
 * the ad settings from the debug flag, the country code, the hours since first activation and the
 * applovin.sdk.key value read through Util.getMetaData, then starts the manager with a
 * GriffinTactic.
 */
package com.ixnotia.android.unity;

import android.content.Intent;
import android.os.Bundle;

import com.cocos2d.melteno.template.UnityFB;
import com.melteno.common.AppContext;
import com.melteno.common.util.Util;
import com.melteno.google_ad_manager.DGAdMediationManager;
import com.melteno.googlead.common.model.DGAdSettings;
import com.melteno.griffin.GriffinTactic;
import com.zenbevio.melteno.Permissions;
import com.zenbevio.melteno.UnitySta;

/**
 * The game's launcher activity: it starts the ad manager and hands permission and activity
 * results on.
 */
public class UnityPlayerActivity extends com.unity3d.player.UnityPlayerActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // installHours is counted from the app's first open; memory 0 is filled from the device.
        int installHours = (int) ((System.currentTimeMillis() - UnitySta.getAppActivateTime()) / 3600000L);
        // DGAdSettings takes its arguments by position; apart from debug, country, installHours
        // and the key, this code passes false, null, 0.0 and null.
        DGAdSettings settings = new DGAdSettings(AppContext.getInstance().isDebug(), false, UnitySta.getCountryCode(),
                installHours, null, 0.0, null, Util.getMetaData("applovin.sdk.key"), null);
        DGAdMediationManager.INSTANCE.init(this, new GriffinTactic(), settings);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The manager resumes after Unity's own resume and is paused before Unity's pause, so it
        // is active only inside the activity's foreground span.
        DGAdMediationManager.INSTANCE.onResume();
    }

    @Override
    protected void onPause() {
        DGAdMediationManager.INSTANCE.onPause();
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded after super runs; UnityFB drops the result while its init has not run.
        UnityFB.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Unity's handling runs first, then the permissions helper sees the same arrays.
        Permissions.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
