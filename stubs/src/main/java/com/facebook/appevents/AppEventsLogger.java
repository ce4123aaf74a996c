// Stand-in for the Facebook Android SDK's com.facebook.appevents.AppEventsLogger (the analytics service is not
// rebuilt): each event is logged and kept, in order, with its parameters.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AppEventsLogger {
    private static final List<String> sEvents = new ArrayList<>();

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
        logEvent(eventName, null);
    }

    public void logEvent(String eventName, Bundle parameters) {
        String event = eventName + (parameters != null ? " " + parameters : "");
        synchronized (sEvents) {
            sEvents.add(event);
        }
        Log.i("AppEventsLogger", "logEvent " + event);
    }

    /** The events logged so far, as "name Bundle[...]", oldest first. */
    public static List<String> getLoggedEvents() {
        synchronized (sEvents) {
            return new ArrayList<>(sEvents);
        }
    }
}
