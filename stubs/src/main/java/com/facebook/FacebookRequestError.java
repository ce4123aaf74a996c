// Stand-in for the Facebook Android SDK's com.facebook.FacebookRequestError (see FacebookSdk).
package com.facebook;

public final class FacebookRequestError {
    private final int errorCode;
    private final String errorMessage;

    FacebookRequestError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public FacebookException getException() {
        return new FacebookException(errorMessage);
    }

    @Override
    public String toString() {
        return "{FacebookRequestError: errorCode: " + errorCode + ", errorMessage: " + errorMessage + "}";
    }
}
