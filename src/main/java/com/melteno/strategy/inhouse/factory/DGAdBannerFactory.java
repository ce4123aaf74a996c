/*
 * Resolves the banner adapter class name for an ad platform and creates it reflectively through
 * its no-argument constructor. Creation failures go to DGAdHandler and leave the result null.
 * isImplemented reports whether a class name loads as a banner custom event and remembers each
 * answer in a static map.
 */
package com.melteno.strategy.inhouse.factory;

import com.melteno.googlead.common.model.DGAdPlatform;
import com.melteno.googlead.common.utils.DGAdHandler;
import com.melteno.strategy.inhouse.event.DGAdBannerCustomEvent;

import java.lang.reflect.Constructor;
import java.util.HashMap;

public class DGAdBannerFactory {
    private static HashMap<String,Boolean> sClassQuery = new HashMap<>();

    /**
     * Only Facebook, Admob and Amazon are mapped; every other platform yields null, and
     * buildCustomEvent then returns null without trying to load anything.
     */
    public static String getClassName(DGAdPlatform aPlatform) {
        String className = null;
        if(DGAdPlatform.Facebook == aPlatform)
            className = "com.melteno.strategy.inhouse.adapter.facebook.FacebookBanner";
        else if(DGAdPlatform.Admob == aPlatform)
            className = "com.melteno.strategy.inhouse.adapter.google.GooglePlayServicesBanner";
        else if(DGAdPlatform.Amazon == aPlatform)
            className = "com.ixnotia.admediation.adapter.self.AmazonBanner";
        return className;
    }

    public static DGAdBannerCustomEvent buildCustomEvent(DGAdPlatform aPlatform) {
        DGAdBannerCustomEvent customEvent = null;

        String className = getClassName(aPlatform);
        if(className != null) {
            try {
                Class<? extends DGAdBannerCustomEvent> clazz = Class.forName(className).asSubclass(DGAdBannerCustomEvent.class);
                Constructor<? extends DGAdBannerCustomEvent> constructor = clazz.getDeclaredConstructor();
                // Lets a non-public no-argument constructor be called.
                constructor.setAccessible(true);
                customEvent = constructor.newInstance();
            } catch (Exception e) {
                DGAdHandler.INSTANCE.onException(e);
            }
        }
        return customEvent;
    }

    public static boolean isImplemented(String className) {
        if(sClassQuery.containsKey(className))
            return sClassQuery.get(className);
        else {
            boolean isAdSupport = false;
            try {
                // A class that exists but is not a DGAdBannerCustomEvent throws
                // ClassCastException, which this catch does not handle; that exception leaves the
                // method and nothing is cached.
                Class<? extends DGAdBannerCustomEvent> clazz = Class.forName(className).asSubclass(DGAdBannerCustomEvent.class);
                if(clazz != null)
                    isAdSupport = true;
            } catch (ClassNotFoundException e) {
                // adapter not bundled in this build
            }
            // Negative answers are cached too, so a missing adapter costs a single Class.forName
            // attempt.
            sClassQuery.put(className, isAdSupport);
            return isAdSupport;
        }
    }
}
