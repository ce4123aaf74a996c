/*
 * Gives MAX mediation adapters one way to pick the ad unit ID, so a custom "unitId" parameter can
 * override the one MAX supplies.
 */
package com.melteno.columbusadapter.columbus;

import android.os.Bundle;

import com.applovin.mediation.adapter.parameters.MaxAdapterParameters;
import com.applovin.mediation.adapters.MediationAdapterBase;
import com.applovin.sdk.AppLovinSdk;

public abstract class MaxBasicAdapter extends MediationAdapterBase {

    public MaxBasicAdapter(AppLovinSdk appLovinSdk){
        super(appLovinSdk);
    }

    protected String getUnitId(MaxAdapterParameters parameters) {
        String adUnitId = parameters.getAdUnitId();
        Bundle bundle = parameters.getCustomParameters();
        if (bundle != null) {
            // The MAX ad unit ID is the default here, so it stays when the bundle has no "unitId".
            adUnitId = bundle.getString("unitId", adUnitId);
        }
        return adUnitId;
    }
}
