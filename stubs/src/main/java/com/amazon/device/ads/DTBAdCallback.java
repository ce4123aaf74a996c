// Stand-in for Amazon Publisher Services (APS/DTB) SDK (ad service, not rebuilt).
package com.amazon.device.ads;

public interface DTBAdCallback {
    void onFailure(AdError adError);
    void onSuccess(DTBAdResponse dtbAdResponse);
}
