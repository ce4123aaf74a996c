/*
 * Singleton that holds the application context and config and turns activity lifecycle callbacks
 * into game-level and app-level events. onCreate stores the config and, for a new application,
 * registers a Tracker. The Tracker counts started activities and follows the game activity. Until
 * onCreate runs, the context is null and both flags read false. Static helpers run work on the
 * main thread or on a cached thread pool. They send logs and exceptions to the config's
 * ExceptionHandler, or to Android logging when there is none.
 */
package com.melteno.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.melteno.common.handler.ExceptionHandler;
import com.melteno.common.util.StringUtil;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app-wide hub: the application context, the debug and log flags, the game's activity
 * (tracked through activity lifecycle callbacks), app foreground/background, main and background
 * runners, and crash reporting through the ExceptionHandler of the AppConfig.
 */
public class AppContext {
    private static final String VERSION = "1.0.0";
    private static final String TAG = "AppContext";
    /**
     * Created eagerly when the class loads, so getInstance and the static helpers never see null.
     */
    private static final AppContext sInstance = new AppContext();

    /**
     * Game events fire only for activities that isGameActivity accepts. App events fire when the
     * count of started activities crosses between zero and one.
     */
    public interface AppLifecycleCallbacks {
        void onGameDidCreate(Activity activity);

        void onGameDidResume(Activity activity);

        void onGameDidPause(Activity activity);

        void onGameDidDestroy(Activity activity);

        void onAppDidResume(Context context);

        void onAppDidPause(Context context);
    }

    /**
     * AppLifecycleCallbacks with empty bodies; override what is needed.
     */
    public static abstract class GameLifecycleCallbacks implements AppLifecycleCallbacks {
        @Override
        public void onGameDidCreate(Activity activity) {
        }

        @Override
        public void onGameDidResume(Activity activity) {
        }

        @Override
        public void onGameDidPause(Activity activity) {
        }

        @Override
        public void onGameDidDestroy(Activity activity) {
        }

        @Override
        public void onAppDidResume(Context context) {
        }

        @Override
        public void onAppDidPause(Context context) {
        }
    }

    /**
     * Copy-on-write, so a callback may register or unregister while the list is being iterated.
     */
    private final List<AppLifecycleCallbacks> mCallbacks = new CopyOnWriteArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Cached pool: a new thread is created when none is idle, so one slow async task does not
     * delay the next.
     */
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    private AppConfig mConfig;
    private Context mContext;
    /**
     * Weak, so the hub does not keep a finished activity alive; getActivity returns null until a
     * game activity is created or resumed.
     */
    private WeakReference<Activity> mActivity = new WeakReference<>(null);
    /**
     * Activities started but not yet stopped; 0 means the app is in the background.
     */
    private int mStartedCount;
    private boolean mAppDidPause;

    private AppContext() {
    }

    public static AppContext getInstance() {
        return sInstance;
    }

    public void onCreate(AppConfig config) {
        Context context = config.getContext();
        // Uses the given context when it has no application context.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mConfig = config;
        // Calling again with the same application only replaces the config, so no second Tracker
        // is registered for it.
        if (app != mContext) {
            // A new application (a new process, or a new test) starts with no activity.
            mContext = app;
            mActivity = new WeakReference<>(null);
            mStartedCount = 0;
            mAppDidPause = false;
            // A context that is not an Application gets no tracker, so the activity and foreground
            // state keep their reset values.
            if (app instanceof Application) {
                ((Application) app).registerActivityLifecycleCallbacks(new Tracker());
            }
        }
    }

    public static Context getContext() {
        return sInstance.mContext;
    }

    public static String getVersion() {
        return VERSION;
    }

    public Activity getActivity() {
        return mActivity.get();
    }

    public Handler getHandler() {
        return mHandler;
    }

    public boolean isDebug() {
        return mConfig != null && mConfig.isDebug();
    }

    public boolean isEnableLog() {
        return mConfig != null && mConfig.isEnableLog();
    }

    /**
     * True after the app went to the background, until it comes back.
     */
    public boolean isAppDidPause() {
        return mAppDidPause;
    }

    public void registerAppLifecycleCallbacks(AppLifecycleCallbacks callbacks) {
        // Null and duplicate registrations are ignored, so each callback receives an event once.
        if (callbacks != null && !mCallbacks.contains(callbacks)) {
            mCallbacks.add(callbacks);
        }
    }

    public void unregisterAppLifecycleCallbacks(AppLifecycleCallbacks callbacks) {
        mCallbacks.remove(callbacks);
    }

    /**
     * Runs on the main thread: at once when already there, else posted.
     */
    public static void run(Runnable runnable) {
        // Comparing loopers tells whether the caller is on the main thread; in that case the
        // runnable finishes before run returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            sInstance.mHandler.post(runnable);
        }
    }

    public static void async(Runnable runnable) {
        // Anything the task throws is caught and passed to recordException instead of escaping the
        // pool thread.
        sInstance.mExecutor.execute(() -> {
            try {
                runnable.run();
            } catch (Throwable t) {
                recordException(t);
            }
        });
    }

    private static ExceptionHandler handler() {
        return sInstance.mConfig == null ? null : sInstance.mConfig.getExceptionHandler();
    }

    public static void crashlyticsLog(String format, Object... args) {
        // Formats only when arguments are given, so a message with a literal % and no arguments
        // passes through unchanged.
        String msg = args == null || args.length == 0 ? format : StringUtil.format(format, args);
        ExceptionHandler handler = handler();
        if (handler != null) {
            handler.log(msg);
        } else {
            // With no handler the message goes to DGLog, which drops it unless logging is enabled.
            DGLog.i(TAG, msg);
        }
    }

    public static void recordException(Throwable throwable) {
        ExceptionHandler handler = handler();
        if (handler != null) {
            handler.onException(throwable);
        } else {
            // Calls android.util.Log directly, so exceptions are logged even when the log flag is
            // off.
            android.util.Log.e(TAG, "exception", throwable);
        }
    }

    public static void setExceptionCustomKey(String key, String value) {
        ExceptionHandler handler = handler();
        if (handler != null) {
            handler.setExceptionCustomKey(key, value);
        }
    }

    public static void setExceptionCustomKeys(Map<String, String> keys) {
        ExceptionHandler handler = handler();
        if (handler != null) {
            handler.setExceptionCustomKeys(keys);
        }
    }

    private boolean isGameActivity(Activity activity) {
        String name = mConfig == null ? null : mConfig.getGameActivityName();
        // With no game activity name configured, every activity counts as the game. Otherwise the
        // runtime class name must match exactly, so a subclass of the named activity does not
        // match.
        return TextUtils.isEmpty(name) || name.equals(activity.getClass().getName());
    }

    private class Tracker extends ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            if (isGameActivity(activity)) {
                mActivity = new WeakReference<>(activity);
                for (AppLifecycleCallbacks c : mCallbacks) c.onGameDidCreate(activity);
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Post-increment means only the step from 0 to 1 reports a resume. For example, A
            // starts (0→1, event) and then B starts (1→2, no event).
            if (mStartedCount++ == 0) {
                mAppDidPause = false;
                for (AppLifecycleCallbacks c : mCallbacks) c.onAppDidResume(mContext);
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            if (isGameActivity(activity)) {
                mActivity = new WeakReference<>(activity);
                for (AppLifecycleCallbacks c : mCallbacks) c.onGameDidResume(activity);
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (isGameActivity(activity)) {
                for (AppLifecycleCallbacks c : mCallbacks) c.onGameDidPause(activity);
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // The guard keeps the count from going negative when a stop arrives without a counted
            // start, such as from an activity started before the tracker was registered. Only the
            // step down to 0 reports a pause.
            if (mStartedCount > 0 && --mStartedCount == 0) {
                mAppDidPause = true;
                for (AppLifecycleCallbacks c : mCallbacks) c.onAppDidPause(mContext);
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (isGameActivity(activity)) {
                for (AppLifecycleCallbacks c : mCallbacks) c.onGameDidDestroy(activity);
                // The reference is cleared only when it is the tracked activity, so destroying an
                // older game instance after a newer one resumed keeps the newer one.
                if (mActivity.get() == activity) {
                    mActivity = new WeakReference<>(null);
                }
            }
        }
    }
}
