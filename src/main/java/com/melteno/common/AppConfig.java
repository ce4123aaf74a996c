package com.melteno.common;

import android.content.Context;

import com.melteno.common.handler.ExceptionHandler;

/**
 * Settings handed to AppContext.onCreate: the app, the debug and log flags, the class name of the
 * game's activity and the handler that crash reports go to.
 */
public class AppConfig {
    private final Context context;
    private final boolean isDebug;
    private final boolean isEnableLog;
    private final String gameActivityName;
    private ExceptionHandler exceptionHandler;

    public AppConfig(Context context, boolean isDebug, boolean isEnableLog, String gameActivityName) {
        this.context = context;
        this.isDebug = isDebug;
        this.isEnableLog = isEnableLog;
        this.gameActivityName = gameActivityName;
    }

    public void setExceptionHandler(ExceptionHandler exceptionHandler) {
        this.exceptionHandler = exceptionHandler;
    }

    public Context getContext() {
        return context;
    }

    public boolean isDebug() {
        return isDebug;
    }

    public boolean isEnableLog() {
        return isEnableLog;
    }

    public String getGameActivityName() {
        return gameActivityName;
    }

    public ExceptionHandler getExceptionHandler() {
        return exceptionHandler;
    }
}
