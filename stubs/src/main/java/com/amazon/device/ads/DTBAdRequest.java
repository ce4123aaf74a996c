// Stand-in for Amazon Publisher Services (APS/DTB) SDK (ad service, not rebuilt).
// A bid request answers on the main looper: a response for the slot asked, or NO_FILL when no size was set.
package com.amazon.device.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class DTBAdRequest {
    private DTBAdSize size;

    public DTBAdRequest(Context context, DTBAdNetworkInfo networkInfo) {
    }

    public void setSizes(DTBAdSize... sizes) {
        size = sizes.length > 0 ? sizes[0] : null;
    }

    public void loadAd(DTBAdCallback callback) {
        DTBAdSize requested = size;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (requested == null || requested.getSlotUUID() == null || requested.getSlotUUID().isEmpty()) {
                callback.onFailure(new AdError(AdError.ErrorCode.NO_FILL, "no slot"));
            } else {
                callback.onSuccess(new DTBAdResponse(requested, AdRegistration.getAppId() + ":" + requested.getSlotUUID()));
            }
        });
    }
}
