// Stand-in for the AppsFlyer SDK's com.appsflyer.attribution.AppsFlyerRequestListener (see AppsFlyerLib).
package com.appsflyer.attribution;

public interface AppsFlyerRequestListener {
    void onSuccess();

    void onError(int code, String message);
}
