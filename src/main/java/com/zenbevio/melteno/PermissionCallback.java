/*
 * Receives the results of a permission request as one JSON string.
 */
package com.zenbevio.melteno;

public interface PermissionCallback {
    /** json: {"permission": grantResult, ...} */
    void onRequestResultCallback(String json);
}
