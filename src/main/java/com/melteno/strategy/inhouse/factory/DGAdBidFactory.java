/*
 * Resolves the bidding adapter class for an ad platform, where only Facebook is mapped, and checks
 * or instantiates it reflectively. isAdSupported joins the name lookup with a loadability check.
 * buildCustomEvent creates an instance through the no-argument constructor. Nothing is cached, so
 * every check loads the class again.
 */
package com.melteno.strategy.inhouse.factory;

import com.melteno.googlead.common.model.DGAdPlatform;
import com.melteno.googlead.common.utils.DGAdHandler;
import com.melteno.strategy.inhouse.event.DGAdBidCustomEvent;

import java.lang.reflect.Constructor;

public class DGAdBidFactory {
    public static boolean isAdSupported(DGAdPlatform aPlatform) {
        String className = getPlatformClassName(aPlatform);
        // Any platform other than Facebook short-circuits to false before any class loading.
        return className != null && isImplemented(className);
    }

    public static String getPlatformClassName(DGAdPlatform aPlatform) {
        String className = null;
        if(DGAdPlatform.Facebook == aPlatform)
            className = "com.melteno.strategy.inhouse.facebook.FacebookEvent";
        return className;
    }

    public static boolean isImplemented(String fullClassName) {
        try {
            // A loadable class that is not a DGAdBidCustomEvent throws ClassCastException, which
            // the catch below does not handle.
            Class<? extends DGAdBidCustomEvent> clazz = Class.forName(fullClassName).asSubclass(DGAdBidCustomEvent.class);
            if(clazz != null)
                return true;
            return false;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static DGAdBidCustomEvent buildCustomEvent(DGAdPlatform aPlatform) {
        DGAdBidCustomEvent customEvent = null;

        String className = getPlatformClassName(aPlatform);
        if(className != null) {
            try {
                Class<? extends DGAdBidCustomEvent> clazz = Class.forName(className).asSubclass(DGAdBidCustomEvent.class);
                Constructor<? extends DGAdBidCustomEvent> constructor = clazz.getDeclaredConstructor();
                constructor.setAccessible(true);
                customEvent = constructor.newInstance();
            } catch (Exception e) {
                // Any reflective failure is reported and null is returned.
                DGAdHandler.INSTANCE.onException(e);
            }
        }

        return customEvent;
    }
}
