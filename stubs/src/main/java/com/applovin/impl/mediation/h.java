// Stand-in for the AppLovin MAX SDK (ad service, not rebuilt).
// Internal holder of the network adapter that served an ad; the name is the one the project reaches by reflection.
package com.applovin.impl.mediation;

import com.applovin.mediation.adapter.MaxAdapter;

public class h {
    private final MaxAdapter g;

    public h(MaxAdapter adapter) {
        this.g = adapter;
    }
}
