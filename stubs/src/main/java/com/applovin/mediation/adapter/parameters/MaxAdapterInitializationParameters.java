// Stand-in for the AppLovin MAX SDK (ad service, not rebuilt).
package com.applovin.mediation.adapter.parameters;

public interface MaxAdapterInitializationParameters extends MaxAdapterParameters {
}
