// Stand-in for the AppLovin MAX SDK (ad service, not rebuilt).
package com.applovin.mediation.adapter.parameters;

import android.os.Bundle;

public interface MaxAdapterParameters {
    String getAdUnitId();
    Bundle getServerParameters();
    Bundle getCustomParameters();
    Boolean hasUserConsent();
}
