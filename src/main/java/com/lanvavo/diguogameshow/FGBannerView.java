/*
 * A lazily created, single shared RelativeLayout that inflates the banner layout and shows one
 * FGAppBannerItem: its title, its first description, an icon decoded from the item's local image
 * file, and an install button. It has a fixed size of 320 by 50 dp and is placed by one vertical
 * and one horizontal RelativeLayout rule chosen in setPosition. setNoContent ties the children's
 * visibility and the view's clickability to whether the item has data, while the background stays
 * visible unless setShowBackground(false) is called.
 */
package com.lanvavo.diguogameshow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class FGBannerView extends RelativeLayout {

    private static FGBannerView mInstance = null;

    /**
     * Synchronized so that concurrent first calls build only one view. The context from the first
     * call is kept for good, and the view starts INVISIBLE until FGBannerShower.show makes it
     * visible.
     */
    public static synchronized FGBannerView getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new FGBannerView(context);
            mInstance.setVisibility(INVISIBLE);
        }
        return mInstance;
    }

    public void setPosition(boolean isTop, int alignHorizontal) {
        final int vertical = (isTop) ? RelativeLayout.ALIGN_PARENT_TOP : RelativeLayout.ALIGN_PARENT_BOTTOM;
        // Example: (false, 2) maps to bottom and right, which is the default pair, so the early
        // return below skips the layout update.
        final int horizontal = (0 == alignHorizontal) ? RelativeLayout.ALIGN_PARENT_LEFT : (1 == alignHorizontal) ? RelativeLayout.CENTER_IN_PARENT : RelativeLayout.ALIGN_PARENT_RIGHT;

        // Skipping when nothing changed avoids pointless relayouts.
        if (mLayoutV == vertical && mLayoutH == horizontal)
            return;

        mLayoutV = vertical;
        mLayoutH = horizontal;

        setLayoutParams(getBannerLayoutParams());
    }

    protected LayoutParams getBannerLayoutParams() {
        // The sizes are converted from dp to pixels: at a density of 2.0, 320 dp becomes 640 px
        // and 50 dp becomes 100 px.
        int bannerW = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320, mContext.getResources().getDisplayMetrics());
        int bannerH = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, mContext.getResources().getDisplayMetrics());
        LayoutParams params = new LayoutParams(bannerW, bannerH);
        params.addRule(mLayoutV);
        params.addRule(mLayoutH, RelativeLayout.TRUE);

        return params;
    }

    /**
     * These defaults match the constructor's first layout params, bottom right.
     */
    private int mLayoutV = RelativeLayout.ALIGN_PARENT_BOTTOM;
    private int mLayoutH = RelativeLayout.ALIGN_PARENT_RIGHT;

    public FGBannerView(Context context) {
        super(context);
        inflateBanner(context);
    }

    private RelativeLayout mBannerLayout = null;

    private void inflateBanner(Context context) {
        mContext = context;
        if (mBannerLayout == null) {
            // Inflating with a null root means the layout_ attributes on the XML root are not
            // applied, and the layout is added with default params.
            mBannerLayout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.banner, null);
            addView(mBannerLayout);

            mTitle = (TextView) mBannerLayout.findViewById(R.id.title);
            mContent = (TextView) mBannerLayout.findViewById(R.id.content);
            mIcon = (ImageView) mBannerLayout.findViewById(R.id.icon);
            mInstall = (Button) mBannerLayout.findViewById(R.id.install);
            mBgLayout = (LinearLayout) mBannerLayout.findViewById(R.id.bg);

            // A non-clickable button does not take the tap, so it reaches this view's own click
            // listener.
            mInstall.setClickable(false);
        }

        // This must run after the findViewById calls, because setNoContent changes those children;
        // the banner starts hidden and not clickable.
        setNoContent(true);

        setLayoutParams(getBannerLayoutParams());

        // Any tap on the banner reports a click through MeltenoGameShow.
        setOnInstallListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MeltenoGameShow.setBannerIsClicked();
            }
        });

    }

    /**
     * mHasData follows whether the current item has content; mShowBackground decides whether the
     * background ignores that.
     */
    protected boolean mHasData = false;
    protected boolean mShowBackground = true;
    private Context mContext = null;
    private LinearLayout mBgLayout;
    private TextView mTitle;
    private TextView mContent;
    private ImageView mIcon;
    private Button mInstall;


    protected Bitmap mAdImage = null;
    protected FGAppBannerItem mItem = null;

    public FGAppBannerItem getItem() {
        return mItem;
    }

    /**
     * A null item clears the content. Otherwise visibility follows item.isEmpty, meaning no
     * package, store URL or local path, but the texts are still filled in either way.
     */
    public void setItem(FGAppBannerItem item) {
        this.mItem = item;
        if (item == null) {
            setNoContent(true);
            return;
        }
        setNoContent(item.isEmpty());

        mTitle.setText(mItem.name);
        if (mItem.descriptions != null && mItem.descriptions.length > 0) {
            mContent.setText(mItem.descriptions[0]);
        }
        else {
            mContent.setText("");
        }

        Bitmap bmp = null;
        // If the file cannot be decoded, an error is logged and the previous icon stays on screen.
        if (mItem.localImagePath != null && !TextUtils.isEmpty(mItem.localImagePath)) {
            bmp = BitmapFactory.decodeFile(mItem.localImagePath);
            if (bmp != null) {
                setAppIconBitmap(bmp);
            } else {
                Log.e("fungame", "FGBannerView:Bitmap failed!");
            }
        }
    }

    public void switchContent(final String content)
    {
        if (content != null) {
            mContent.setText(content);
        }
    }

    /**
     * The old bitmap is recycled before it is replaced, so no one else may keep using it
     * afterwards.
     */
    public void setAppIconBitmap(Bitmap bitmap) {
        if (null != mAdImage) {
            mAdImage.recycle();
        }
        mAdImage = bitmap;
        mIcon.setImageBitmap(mAdImage);
    }

    /**
     * When show is false, the background follows mHasData: visible with content, invisible
     * without.
     */
    public void setShowBackground(boolean show) {
        mShowBackground = show;
        if (show) {
            mBgLayout.setVisibility(View.VISIBLE);
        }
        else {
            mBgLayout.setVisibility(mHasData ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void setOnInstallListener(OnClickListener click) {
        setClickable(mHasData);
        setOnClickListener(click);
    }

    /**
     * Icon, title, description and button all share one visibility, INVISIBLE rather than GONE, so
     * the banner keeps its layout.
     */
    private void setNoContent(boolean isNoContent) {
        mHasData = !isNoContent;
        setClickable(mHasData);

        int visible = mHasData ? View.VISIBLE : View.INVISIBLE;
        mIcon.setVisibility(visible);
        mTitle.setVisibility(visible);
        mContent.setVisibility(visible);
        mInstall.setVisibility(visible);

        if (mShowBackground) {
            mBgLayout.setVisibility(View.VISIBLE);
        }
        else {
            mBgLayout.setVisibility(visible);
        }
    }
}
