// Stand-in for SafeDK's Logger (the SafeDK SDK instruments startActivity calls; not rebuilt): logs the line.
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
