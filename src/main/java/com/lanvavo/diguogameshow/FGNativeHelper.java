/*
 * Holds, in static fields, the one shared FGNativeAd and the parent layout it is shown in, and
 * passes the static show, hide and position calls on to that ad. The ad is created lazily on the
 * main activity, with its close button wired to onCloseNative. That method destroys the ad and
 * then notifies the listener. The parent's size is captured after its first layout. setRect uses
 * that size to turn bottom-based positions into top margins.
 */
package com.lanvavo.diguogameshow;

import android.graphics.Point;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

public class FGNativeHelper {
    private static FGNativeHelper mInstance = null;
    private static FGNativeAd mNativeAd;
    private static RelativeLayout sAdParentLayout = null;
    private static Point mAdParentSize = null;

    private FGNativeHelperListener mListener = null;

    public static synchronized FGNativeHelper getInstance() {
        if (mInstance == null) {
            mInstance = new FGNativeHelper();
        }
        return mInstance;
    }

    public FGNativeHelperListener getListener() {
        return mListener;
    }

    public void setListener(FGNativeHelperListener listener) {
        this.mListener = listener;
    }

    public static RelativeLayout getAdParentLayout() {
        return sAdParentLayout;
    }

    /**
     * The parent must be set before the first showNativeAd, which adds the ad layout to it.
     */
    public static void setAdParentLayout(RelativeLayout parentLayout) {
        sAdParentLayout = parentLayout;
        if(sAdParentLayout != null) {
            // record the parent's size once it has been measured
            sAdParentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself, so the size is recorded only from the first
                    // layout pass.
                    sAdParentLayout.getViewTreeObserver().removeOnGlobalLayoutListener( this );
                    int w = sAdParentLayout.getMeasuredWidth();
                    int h = sAdParentLayout.getMeasuredHeight();
                    mAdParentSize = new Point(w, h);
                }
            });
        }
    }

    public static Point getAdParentSize() {
        Point size = mAdParentSize;
        // Before the parent has been measured, the full real display size is used instead.
        if(size == null) {
            size = new Point();
            MeltenoGameShow.getMainActivity().getWindowManager().getDefaultDisplay().getRealSize(size);
        }
        return size;
    }

    public static boolean hasNative() {
        return MeltenoGameShow.hasNative();
    }

    public static FGNativeAd getNativeAd() {
        // A new ad is built after a destroying hide clears the field.
        if(mNativeAd == null) {
            mNativeAd = new FGNativeAd(MeltenoGameShow.getMainActivity());
            mNativeAd.setOnCloseListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FGNativeHelper.getInstance().onCloseNative(mNativeAd);
                }
            });
        }
        return mNativeAd;
    }

    public static void setNativeAdRect(float x, float y, float w, float h, boolean bottom) {
        getNativeAd().setRect(x, y, w, h, bottom);
    }

    public static void showNativeAd(boolean cached, String theme, String token) {
        getNativeAd().showNativeAd(cached, theme, token);
        // The ad layout is attached only when it has no parent, so repeated shows do not add it
        // twice.
        if(getNativeAd().getAdLayout().getParent() == null) {
            sAdParentLayout.addView(getNativeAd().getAdLayout());
        }
    }

    public static void hideNativeAd(boolean destroy) {
        if(mNativeAd != null) {
            mNativeAd.hideNativeAd(destroy);
            if(destroy) {
                // Dropping the reference makes the next getNativeAd build a fresh ad instead of
                // reusing the one just cleaned up.
                mNativeAd = null;
            }
        }
    }

    public void onCloseNative(FGNativeAd nativeAd) {
        // Only the current ad is destroyed, but the listener is told about any ad passed in.
        if(nativeAd == mNativeAd) {
            hideNativeAd(true);
        }
        if (mListener != null) {
            mListener.onCloseNative(nativeAd);
        }
    }
}
