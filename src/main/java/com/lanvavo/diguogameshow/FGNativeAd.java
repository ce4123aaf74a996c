/*
 * Builds and drives a single native-ad view and reports its display, clicks and hiding to
 * MeltenoGameShow and MeltenoGameShowResponder. The views nest three deep: an outer ad layout that
 * is created invisible, an inner native layout holding the inflated ad content, and an optional
 * close layout stacked above it. setItem fills the content from an FGAppNativeItem, including a
 * bitmap decoded from its local file. Changes to position or to the close option do not re-lay out
 * at once; they are merged into one updateLayout pass posted on the Handler. showNativeAd and
 * hideNativeAd switch visibility and pass the current token with every report.
 */
package com.lanvavo.diguogameshow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class FGNativeAd {
    final int SPACE_X       = 10;
    final int MAGRIN_X      = 5;
    final int MAGRIN_Y      = 5;

    protected Context                           mContext;
    /**
     * Created in the constructor with the no-argument Handler, so it posts to the Looper of the
     * thread that builds the ad; that thread must have a Looper.
     */
    protected final Handler                     mHandle;

    protected Bitmap                            mMainImage = null;

    protected FGAppNativeItem                   mItem = null;
    protected boolean                           mEnableClose = false;
    /**
     * True while an updateLayout run is queued but has not yet run, so repeated setNeedsLayout
     * calls queue only one pass.
     */
    protected boolean                           mNeedsLayout = false;
    protected boolean                           mManaged = false;

    protected View                              mAdView = null;

    protected TextView                          mAdViewTitle = null;
    protected TextView                          mAdViewContent = null;
    protected Button                            mAdViewButton = null;
    protected ImageView                         mAdViewMainImage = null;

    protected ImageButton                       mCloseBt = null;
    protected RelativeLayout                    mCloseLayout = null;
    protected View.OnClickListener              mCloseListener = null;

    protected RelativeLayout.LayoutParams       mAdParams = null;
    protected RelativeLayout                    mAdLayout = null;
    protected RelativeLayout                    mNativeLayout = null;

    protected String                            mToken = "";

    public FGNativeAd(Context context, boolean managed) {
        mContext = context;
        mManaged = managed;
        // The handler must exist before inflateNative. Inflating builds the native layout, which
        // in turn creates the outer ad layout and its default params.
        mHandle = new Handler();
        inflateNative(context);
    }

    public FGNativeAd(Context context) {
        this(context, true);
    }

    public boolean isManaged() {
        return mManaged;
    }

    public boolean isEmpty() {
        return mItem == null || mItem.isEmpty();
    }

    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        mToken = token == null ? "" : token;
    }

    public boolean isVisible() {
        // This checks only the outer layout's own flag. A layout that is not attached, or whose
        // parent is hidden, can still report true.
        return getAdLayout().getVisibility() == View.VISIBLE;
    }

    public boolean isVisibleInParent() {
        // Returns false when the layout has no parent yet. Otherwise it checks only the direct
        // parent, not views further up.
        View parent = (View)getAdLayout().getParent();
        if(parent != null) {
            return parent.getVisibility() == View.VISIBLE;
        }
        return false;
    }

    public void setVisibility(int visibility) {
        getAdLayout().setVisibility(visibility);
    }

    /**
     * Clears the item, frees the decoded bitmap and removes both click listeners. The install
     * listener is replaced by null, so clicks are no longer reported after cleanup. The outer
     * layout is then passed to FGHelper.removeView.
     */
    public void cleanup() {
        mItem = null;
        if (mMainImage != null) {
            mMainImage.recycle();
            mMainImage = null;
        }

        setOnCloseListener(null);
        setOnInstallListener(null);

        FGHelper.removeView(getAdLayout());
    }

    public void setEnableClose(boolean enable) {
        // Re-layout is queued only when the value actually changes.
        if (mEnableClose != enable) {
            mEnableClose = enable;
            setNeedsLayout();
        }
    }

    public void setOnCloseListener(View.OnClickListener onClickListener) {
        mCloseListener = onClickListener;
        // If the close button has not been built yet, the listener is kept in mCloseListener and
        // attached later by getCloseLayout.
        if(mCloseBt != null) {
            mCloseBt.setOnClickListener(onClickListener);
        }
    }

    public void setOnInstallListener(View.OnClickListener onClickListener) {
        mAdView.setClickable(true);
        mAdView.setOnClickListener(onClickListener);
    }

    public FGAppNativeItem getItem() {
        return mItem;
    }

    public void setItem(FGAppNativeItem item) {
        mItem = item;

        mAdViewTitle.setText(mItem.name);
        mAdViewButton.setText(mItem.button);
        mAdViewContent.setText(mItem.description);

        // When the item has no local image path, the text is updated but the previous bitmap stays
        // on screen.
        if (mItem.localImagePath != null && !TextUtils.isEmpty(mItem.localImagePath)) {
            if (mMainImage != null) {
                // The old bitmap is detached from the view before it is recycled, so the view
                // never draws a recycled bitmap.
                mAdViewMainImage.setImageBitmap(null);
                mMainImage.recycle();
            }

            // If decoding fails, mMainImage stays null and no new bitmap is set on the view.
            mMainImage = BitmapFactory.decodeFile(mItem.localImagePath);
            if (mMainImage != null) {
                mAdViewMainImage.setImageBitmap(mMainImage);
            }
        }
    }

    public RelativeLayout getAdLayout() {
        if (mAdLayout == null) {
            mAdLayout = new RelativeLayout(mContext);
            // Starts invisible so the ad does not appear before showNativeAd sets it visible.
            mAdLayout.setVisibility(View.INVISIBLE);
            mAdLayout.setBackgroundColor(Color.TRANSPARENT);
            if (mAdParams == null) {
                mAdParams = getAdLayoutParams();
            }
            mAdLayout.setLayoutParams(mAdParams);
        }
        return mAdLayout;
    }

    public void setRect(float x, float y, float w, float h, boolean bottom) {
        mAdParams = new RelativeLayout.LayoutParams((int)w, (int)h);
        mAdParams.leftMargin = (int)x;
        if(bottom) {
            // y is measured from the bottom edge of the parent
            Point size = FGNativeHelper.getAdParentSize();
            // Example: with a parent height of 1920 and y = 300, topMargin becomes 1620.
            mAdParams.topMargin =  size.y - (int)y;
        } else {
            mAdParams.topMargin =  (int)y;
        }
        // Replacing the params also replaces the default centred square, which had centring rules;
        // these params have none.
        getAdLayout().setLayoutParams(mAdParams);

        // The native and close layouts depend on mAdParams.height, so they are rebuilt on the next
        // handler pass.
        setNeedsLayout();
    }

    /**
     * The theme argument is ignored, and the background is always set to white.
     */
    public void setTheme(String theme) {
        (getAdLayout()).setBackgroundColor(Color.WHITE);
    }

    public void showNativeAd(boolean cached, String theme, String token) {
        // Theme and token are applied before the empty check, so they still take effect when the
        // method returns early.
        setTheme(theme);
        setToken(token);
        if(cached) {
            // The cached path shows the item already loaded instead of fetching a new one.
            if(isEmpty()) {
                Log.e("fungame", "Try to resume an empty naitve ad!");
                return;
            }
            setVisibility(View.VISIBLE);
            FGAppNativeItem cachedItem = getItem();
            // Visibility is set whatever the item's state, but presentation is reported only for
            // valid items.
            if (cachedItem.isValid()) {
                MeltenoGameShow.setNativeIsPresented(cachedItem.tag,
                        cachedItem.appPackage,
                        cachedItem.storeURL,
                        getToken());
            }
        } else {
            // The non-cached path takes whatever FGAppNativeItem.getItem() supplies and replaces
            // the current content with it.
            FGAppNativeItem item = FGAppNativeItem.getItem();
            if(item != null && !item.isEmpty()) {
                setItem(item);
                setVisibility(View.VISIBLE);
                if (item.isValid()) {
                    MeltenoGameShow.setNativeIsPresented(item.tag,
                            item.appPackage,
                            item.storeURL,
                            getToken());
                }
            } else {
                Log.e("fungame", "No Native item!");
                return;
            }
        }
    }

    public void hideNativeAd(boolean destroy) {
        // GONE frees the layout space when the ad is being destroyed. INVISIBLE keeps the space so
        // the ad can be shown again from cache.
        setVisibility(destroy ? View.GONE : View.INVISIBLE);
        // The hide is reported before cleanup runs.
        MeltenoGameShowResponder.didHideNative(getToken());
        if(destroy) {
            cleanup();
        }
    }

    protected RelativeLayout getNativeLayout() {
        if(mNativeLayout == null) {
            mNativeLayout = new RelativeLayout(mContext);
            mNativeLayout.setBackgroundColor(Color.TRANSPARENT);
            RelativeLayout.LayoutParams nativeParams = getNativeAdLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mNativeLayout.setLayoutParams(nativeParams);
            (getAdLayout()).addView(mNativeLayout);
        }
        return mNativeLayout;
    }

    protected RelativeLayout getCloseLayout() {
        if(mCloseLayout == null) {
            mCloseLayout = new RelativeLayout(mContext);
            mCloseLayout.setBackgroundColor(Color.TRANSPARENT);

            RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            closeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            mCloseLayout.setLayoutParams(closeParams);

            RelativeLayout.LayoutParams closeBtParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            closeBtParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            closeBtParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            mCloseBt = new ImageButton(mContext);
            mCloseBt.setLayoutParams(closeBtParams);
            mCloseBt.setBackgroundResource(R.drawable.ui_x);

            // Attaches a listener that was set before this button existed.
            if(mCloseListener != null) {
                mCloseBt.setOnClickListener(mCloseListener);
            }

            mCloseLayout.addView(mCloseBt);
            (getAdLayout()).addView(mCloseLayout);
        }
        return mCloseLayout;
    }

    protected void setNeedsLayout() {
        if(!mNeedsLayout) {
            mNeedsLayout = true;
            mHandle.post(new Runnable() {
                @Override
                public void run() {
                    // The flag is cleared before the layout runs, so a change made during
                    // updateLayout queues a fresh pass.
                    mNeedsLayout = false;
                    updateLayout();
                }
            });
        }
    }

    protected void updateLayout() {
        // Nothing is laid out until inflation has produced the content view.
        if(mAdView == null) {
            return;
        }

        if(mEnableClose) {
            getCloseLayout().setVisibility(View.VISIBLE);
            // shift the native content down by the height of the close button image
            BitmapFactory.Options Options = new BitmapFactory.Options();
            Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ui_x, Options);
            int h = bitmap.getHeight();
            if(h > 0) {
                // The native area keeps the ad's width but loses the close image's height.
                // Example: with 600x600 params and a 60-pixel image, it becomes 600x540, and its
                // top margin is raised from the dip margin by 60.
                RelativeLayout.LayoutParams nativeParams = getNativeAdLayoutParams(mAdParams.width, mAdParams.height - h);
                nativeParams.topMargin += h;
                getNativeLayout().setLayoutParams(nativeParams);
            } else {
                Log.e("fungame", "mCloseBt height == 0");
            }
            bitmap.recycle();
        } else {
            // The close layout is only hidden, never removed, so turning the option back on reuses
            // it.
            if(mCloseLayout != null) {
                mCloseLayout.setVisibility(View.GONE);
            }

            // Without the close button, the native area fills the ad layout less its dip margins
            // on each side.
            RelativeLayout.LayoutParams nativeParams = getNativeAdLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            getNativeLayout().setLayoutParams(nativeParams);
        }
    }

    protected void inflateNative(Context context) {
        if(mAdView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflated with no root and placed inside the native layout, which getNativeLayout
            // creates along with the outer ad layout.
            mAdView = inflater.inflate(R.layout.nativead, null);
            getNativeLayout().addView(mAdView);

            mAdViewTitle = (TextView) mAdView.findViewById(R.id.native_title);
            mAdViewContent = (TextView) mAdView.findViewById(R.id.native_text);
            mAdViewButton = (Button) mAdView.findViewById(R.id.native_cta);
            mAdViewMainImage = (ImageView) mAdView.findViewById(R.id.native_main_image);
            // The call-to-action button does not take clicks, so a tap on it falls through to
            // mAdView's install listener.
            mAdViewButton.setClickable(false);
        }
        // Runs on every call, even when mAdView already exists. Clicks are reported only when the
        // current item exists and is valid, using the token current at click time.
        setOnInstallListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mItem != null && mItem.isValid()) {
                    MeltenoGameShow.setNativeIsClicked(mItem.tag, mItem.appPackage, mItem.storeURL, getToken());
                }
            }
        });
    }

    protected RelativeLayout.LayoutParams getAdLayoutParams() {
        DisplayMetrics dm = this.mContext.getResources().getDisplayMetrics();
        // The default is a centred square whose side is the shorter screen edge minus SPACE_X dips
        // in pixels. On a 1080x1920 screen it is 1080 less that amount.
        int w = Math.min(dm.widthPixels, dm.heightPixels) - FGHelper.dipsToIntPixels(SPACE_X, this.mContext);
        RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(w, w);
        adParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        adParams.addRule(RelativeLayout.CENTER_VERTICAL);
        return adParams;
    }

    /**
     * Every side gets the same dip margins, so MATCH_PARENT sizes are inset evenly inside the ad
     * layout.
     */
    protected RelativeLayout.LayoutParams getNativeAdLayoutParams(int w, int h) {
        RelativeLayout.LayoutParams nativeParams= new RelativeLayout.LayoutParams(w, h);
        int mx = FGHelper.dipsToIntPixels(MAGRIN_X, this.mContext);
        int my = FGHelper.dipsToIntPixels(MAGRIN_Y, this.mContext);
        nativeParams.topMargin = my;
        nativeParams.bottomMargin = my;
        nativeParams.leftMargin = mx;
        nativeParams.rightMargin = mx;
        return nativeParams;
    }
}
