/*
 * Static controller for the one shared banner view. Each call posts work to the main activity's UI
 * thread, and that work fetches the view through FGBannerView.getInstance and then shows, hides,
 * positions, fills or relabels it. The visibility flag is set at once on the calling thread and
 * checked again inside the posted work, so when show and hide come in quick succession only the
 * latest one acts. The banner is attached only to the parent layout set beforehand with
 * setAdParentLayout, and clicks go out through the native onClick.
 */
package com.lanvavo.diguogameshow;

import android.view.View;
import android.widget.RelativeLayout;

import java.util.concurrent.atomic.AtomicBoolean;

public class FGBannerShower {
    /**
     * Atomic because it is written on the caller's thread and read later on the UI thread.
     */
    private static AtomicBoolean sIsVisible = new AtomicBoolean(false);
    private static RelativeLayout sAdParentLayout = null;

    public static RelativeLayout getAdParentLayout() {
        return sAdParentLayout;
    }

    public static void setAdParentLayout(RelativeLayout layout) {
        sAdParentLayout = layout;
    }

    public static boolean isVisible() {
        return sIsVisible.get();
    }

    public static void show() {
        sIsVisible.set(true);

        MeltenoGameShow.getMainActivity().runOnUiThread(new Runnable() {
            public void run() {
                // A hide called after this show was posted has already cleared the flag, so this
                // stale show does nothing.
                if (!FGBannerShower.isVisible())
                    return;

                FGBannerView bannerView = FGBannerView.getInstance(MeltenoGameShow.getMainActivity());
                bannerView.setVisibility(View.VISIBLE);

                // The view is added only when it has no parent, so repeated shows do not add it
                // twice; addView throws if the child already has a parent. With no parent layout
                // set, the view is made visible but never attached.
                if (null == bannerView.getParent() && sAdParentLayout != null) {
                    sAdParentLayout.addView(bannerView);
                }
            }
        });
    }

    public static void hide(final boolean isCleanUp) {
        sIsVisible.set(false);

        MeltenoGameShow.getMainActivity().runOnUiThread(new Runnable() {
            public void run() {
                // This is the mirror of the check in show: a newer show wins over this pending
                // hide.
                if (FGBannerShower.isVisible())
                    return;

                FGBannerView bannerView = FGBannerView.getInstance(MeltenoGameShow.getMainActivity());
                bannerView.setVisibility(View.GONE);

                // Clean-up detaches the view. The shared view, with its click listener, is kept,
                // and a later show attaches it again.
                if (isCleanUp) {
                    if (sAdParentLayout != null) {
                        sAdParentLayout.removeView(bannerView);
                    }
                }
            }
        });
    }

    /**
     * alignHorizontal 0 means left, 1 means centred, and any other value means right, as mapped in
     * FGBannerView.setPosition.
     */
    public static void setPos(final boolean isTop, final int alignHorizontal) {
        MeltenoGameShow.getMainActivity().runOnUiThread(new Runnable() {
            public void run() {
                FGBannerView bannerView = FGBannerView.getInstance(MeltenoGameShow.getMainActivity());
                bannerView.setPosition(isTop, alignHorizontal);
            }
        });
    }

    public static void setItem(String rawJson) {
        final String json = rawJson;

        MeltenoGameShow.getMainActivity().runOnUiThread(new Runnable() {
            public void run() {
                // Parsing runs on the UI thread. JSON that is null or two characters or fewer
                // builds null, and that clears the banner's content.
                FGAppBannerItem item = FGAppBannerItem.build(json);
                FGBannerView bannerView = FGBannerView.getInstance(MeltenoGameShow.getMainActivity());
                bannerView.setItem(item);
            }
        });
    }

    public static void switchContent(String content) {
        final String text = content;

        MeltenoGameShow.getMainActivity().runOnUiThread(new Runnable() {
            public void run() {
                FGBannerView bannerView = FGBannerView.getInstance(MeltenoGameShow.getMainActivity());
                // The view ignores null text, so the current description stays.
                bannerView.switchContent(text);
            }
        });
    }

    /**
     * Unpacks the item's fields for the native call, so bannerItem must not be null.
     */
    public static void onClick(FGAppBannerItem bannerItem) {
        onClick(bannerItem.appPackage, bannerItem.imageURL, bannerItem.storeURL,
                bannerItem.tag, bannerItem.name, bannerItem.button);
    }

    public static native void onClick(String packageName, String adImgURL, String storeURL,
                                       int tag, String name, String btn);
}
