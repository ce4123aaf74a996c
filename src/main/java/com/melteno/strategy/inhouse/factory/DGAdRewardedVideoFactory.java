/*
 * Resolves the rewarded-video adapter class name for an ad platform, and debug flags can close the
 * Facebook or Admob channel. When Admob is closed, "max_rv_start_router" is posted once through
 * DGRouter, gated by an atomic flag held by this factory alone. buildCustomEvent creates the
 * adapter through its no-argument constructor, and isImplemented caches whether a name loads as a
 * rewarded-video event.
 */
package com.melteno.strategy.inhouse.factory;

import com.melteno.googlead.common.model.DGAdPlatform;
import com.melteno.googlead.common.model.DGRouter;
import com.melteno.googlead.common.utils.DGAdHandler;
import com.melteno.googlead.common.utils.DGDebugUtilsKt;
import com.melteno.strategy.inhouse.event.DGAdRewardedVideoCustomEvent;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class DGAdRewardedVideoFactory {
    private static HashMap<String,Boolean> sClassQuery = new HashMap<>();
    /**
     * Separate from the interstitial factory's flag, so each ad format posts its own router event
     * once.
     */
    private static final AtomicBoolean sMaxStartNotified = new AtomicBoolean(false);

    static boolean shouldNotifyMaxStart() {
        // compareAndSet lets exactly one caller win the false-to-true switch, even when lookups
        // race.
        return sMaxStartNotified.compareAndSet(false, true);
    }

    static void resetMaxStartNotified() {
        // Clears the flag so the router event can be posted again on the next closed-Admob lookup.
        sMaxStartNotified.set(false);
    }

    public static String getClassName(DGAdPlatform aPlatform) {
        if (DGAdPlatform.Facebook == aPlatform){
            // The default is false when no value is stored; true hides the Facebook adapter, so no
            // event is built for that platform.
            boolean isClose = DGDebugUtilsKt.fetchBooleanValue("isCloseFacebookChannel", false);
            if (isClose) return null;
            return "com.melteno.strategy.inhouse.adapter.facebook.FacebookRewardedVideo";
        } else if (DGAdPlatform.Admob == aPlatform) {
            boolean isClose = DGDebugUtilsKt.fetchBooleanValue("isCloseAdmobChannel", false);
            if (isClose) {
                // The post happens before null is returned, so listeners learn of the switch on
                // the first lookup that finds Admob closed; later lookups return null silently.
                if (shouldNotifyMaxStart()) {
                    DGRouter.INSTANCE.postValue("max_rv_start_router", null);
                }
                return null;
            }
            return "com.melteno.strategy.inhouse.adapter.google.GooglePlayServicesRewardedVideo";
        } else if (DGAdPlatform.Unity == aPlatform)
            return "com.melteno.strategy.inhouse.adapter.unity.UnityRewardedVideo";

        // Platforms other than Facebook, Admob and Unity resolve to null.
        return null;
    }

    public static DGAdRewardedVideoCustomEvent buildCustomEvent(DGAdPlatform aPlatform) {
        DGAdRewardedVideoCustomEvent customEvent = null;

        String className = getClassName(aPlatform);
        if(className != null) {
            try {
                Class<? extends DGAdRewardedVideoCustomEvent> clazz = Class.forName(className).asSubclass(DGAdRewardedVideoCustomEvent.class);
                Constructor<? extends DGAdRewardedVideoCustomEvent> constructor = clazz.getDeclaredConstructor();
                constructor.setAccessible(true);
                customEvent = constructor.newInstance();
            } catch (Exception e) {
                // Every reflective failure, including a class of the wrong type, is reported, and
                // null is returned.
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
                // A loadable class that is not a DGAdRewardedVideoCustomEvent throws
                // ClassCastException past this catch, so nothing is cached for it.
                Class<? extends DGAdRewardedVideoCustomEvent> clazz = Class.forName(className).asSubclass(DGAdRewardedVideoCustomEvent.class);
                if(clazz != null)
                    isAdSupport = true;
            } catch (ClassNotFoundException e) {
                // adapter not bundled in this build
            }
            // Both outcomes are cached, so repeated checks for an absent adapter skip
            // Class.forName.
            sClassQuery.put(className, isAdSupport);
            return isAdSupport;
        }
    }
}
