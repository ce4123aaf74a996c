package com.melteno.billing;

/**
 * Why a purchase failed. NOT_INIT: IAP is not set up; VERIFY_FAILED: the purchase failed the
 * signature check; the others carry the billing service's response code.
 */
public enum UnityBillingError {
    NOT_INIT(-100),
    VERIFY_FAILED(-101),
    SERVICE_DISCONNECTED(-1),
    FEATURE_NOT_SUPPORTED(-2),
    USER_CANCELED(1),
    SERVICE_UNAVAILABLE(2),
    BILLING_UNAVAILABLE(3),
    ITEM_UNAVAILABLE(4),
    DEVELOPER_ERROR(5),
    ERROR(6),
    ITEM_ALREADY_OWNED(7),
    ITEM_NOT_OWNED(8),
    NETWORK_ERROR(12);

    private final int code;

    UnityBillingError(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * The error for a billing response code; ERROR for a code with no constant of its own.
     */
    public static UnityBillingError fromCode(int code) {
        for (UnityBillingError e : values()) {
            if (e.code == code) {
                return e;
            }
        }
        return ERROR;
    }
}
