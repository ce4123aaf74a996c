package com.cocos2d.melteno.template;

/**
 * A Facebook failure with its error code (-1 for login failures).
 */
public class FacebookException extends Exception {
    private final int code;

    public FacebookException(int code, String message) {
        super(message);
        this.code = code;
    }

    public FacebookException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
