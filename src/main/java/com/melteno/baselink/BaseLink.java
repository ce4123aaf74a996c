/*
 * Java front for the native library "diguogameshow". The static initializer loads that library,
 * and most public methods are native: session lifecycle, session queries and an HTTP mock. If
 * loading fails, the error is only logged, and calling a native method later throws
 * UnsatisfiedLinkError. initialize hands the application context to both MeltenoGameShow and the
 * native side. The page-view methods skip null or empty names and pass the rest to UITrailHelp
 * without native code.
 */
package com.melteno.baselink;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.lanvavo.diguogameshow.MeltenoGameShow;
import com.melteno.baselink.monitor.UITrailHelp;
import com.melteno.baselink.session.SessionConfig;
import com.melteno.baselink.session.SessionDelegate;
import com.melteno.baselink.session.SessionInfo;

public class BaseLink {
    private static final String TAG = "FunGameShow";
    private static final String PREFIX = "[BaseLink] ";
    /**
     * Gates logD only; logE always writes.
     */
    private static boolean sDebugMode = false;

    static {
        try {
            System.loadLibrary("diguogameshow");
            // At class load sDebugMode is still false, so this success message is never printed.
            logD("Native library 'diguogameshow' loaded successfully");
        } catch (UnsatisfiedLinkError e) {
            // The failure is swallowed so the class still loads; later native calls are what
            // throw.
            logE("Failed to load native library 'diguogameshow'", e);
        }
    }

    // MARK: - Native Methods

    private static native void nativeInitialize(Context context);

    private static native void nativeSetDebugMode(boolean enabled);

    // MARK: - Public Static Methods

    public static native void configure(SessionConfig config);

    public static native void setDelegate(SessionDelegate delegate);

    public static native void startNewSession();

    public static native void endCurrentSession();

    public static native void onEnterForeground();

    public static native void onEnterBackground();

    public static native void onGamePause();

    public static native void onGameResume();

    // MARK: - Query Methods

    public static native String getSessionId();

    public static native SessionInfo getCurrentSessionInfo();

    public static native int getSessionState();

    public static native long getSessionDuration();

    public static native String getVersion();

    // MARK: - HTTP Mock Methods

    public static native void setHttpMockMode(boolean enabled);

    public static native boolean isHttpMockMode();

    public static native void setHttpMockConfig(boolean success, int httpCode, int failureType,
                                                String jsonResponse, int timeoutSec, boolean persistent);

    public static native String getHttpMockLog();

    public static native void clearHttpMockLog();


    // MARK: - Debug Methods

    /**
     * Set debug mode to enable/disable logging
     *
     * @param enabled true to enable debug logging, false to disable
     */
    public static void setDebugMode(boolean enabled) {
        // The Java flag is set first, so Java-side logging follows the setting even when the
        // native call fails.
        sDebugMode = enabled;
        // 同步设置原生库的调试模式
        try {
            nativeSetDebugMode(enabled);
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, PREFIX + "Failed to set debug mode: native library not loaded");
        }
    }

    // MARK: - Initialization Methods

    /**
     * 初始化 BaseLink
     */
    public static void initialize(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context == null");
        }
        // Both receive the application context, so neither holds on to a short-lived Activity.
        MeltenoGameShow.setContext(context.getApplicationContext());
        // Unlike setDebugMode, this native call does not catch UnsatisfiedLinkError, so it reaches
        // the caller when the library is missing.
        nativeInitialize(context.getApplicationContext());
    }

    private static void logD(String message) {
        if (sDebugMode) {
            Log.d(TAG, PREFIX + message);
        }
    }

    private static void logE(String message, Throwable e) {
        Log.e(TAG, PREFIX + message, e);
    }

    // =================================================================
    // 页面浏览记录方法 (Page View Tracking)
    // =================================================================

    /**
     * 记录页面浏览进入事件
     *
     * @param pageName 页面名称，建议使用唯一且有意义的名称
     */
    public static void onPageViewEnter(String pageName) {
        // A null or empty page name is ignored, so UITrailHelp only records named pages.
        if (TextUtils.isEmpty(pageName)) {
            return;
        }
        UITrailHelp.onPageViewEnter(pageName);
    }

    /**
     * 记录页面浏览离开事件
     *
     * @param pageName 页面名称
     */
    public static void onPageViewLeave(String pageName) {
        // Uses the same empty-name guard as onPageViewEnter, so enter and leave are either both
        // recorded or both skipped.
        if (TextUtils.isEmpty(pageName)) {
            return;
        }
        UITrailHelp.onPageViewLeave(pageName);
    }

    /**
     * 获取当前 UI 轨迹快照
     */
    public static String getUITrailSnapshot() {
        return UITrailHelp.getUITrailSnapshot();
    }

    /**
     * 清空 UI 轨迹记录
     */
    public static void clearUITrail() {
        UITrailHelp.clearTrails();
    }
}
