/*
 * Reasons an in-house load fails, passed to onRequestFailedToLoad.
 */
package com.melteno.strategy.inhouse.type;

public enum DGAdErrorCode {
    INTERNAL_ERROR,
    NO_FILL,
    SERVER_ERROR,
    LOAD_TOO_FREQUENTLY_ERROR,
    NO_CONNECTION
}
