// Stand-in for the Columbus mobile-ads SDK (ad service, not rebuilt).
package com.zeus.gmc.sdk.mobileads.columbus.ad.nativead;

public class NativeAdError {
    public static final NativeAdError NO_FILL = new NativeAdError(1001, "no fill", true);
    public static final NativeAdError MEDIATION_ERROR = new NativeAdError(3001, "mediation error", false);

    private final int errorCode;
    private final String errorMessage;
    private final boolean fromServerError;

    public NativeAdError(int errorCode, String errorMessage, boolean fromServerError) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.fromServerError = fromServerError;
    }

    public int getErrorCode() { return errorCode; }
    public String getErrorMessage() { return errorMessage; }
    public boolean isFromServerError() { return fromServerError; }
}
