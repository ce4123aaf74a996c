// Stand-in for the Columbus mobile-ads SDK (ad service, not rebuilt).
// Shows the native ad's title on a plain coloured box.
package com.zeus.gmc.sdk.mobileads.columbus.ad;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zeus.gmc.sdk.mobileads.columbus.internal.ciio2c.cioccoiococ;

public class MediaView extends FrameLayout {
    public MediaView(Context context) {
        super(context);
    }

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNativeAd(cioccoiococ ad) {
        removeAllViews();
        TextView media = new TextView(getContext());
        media.setText(ad.getAdTitle());
        media.setTextColor(Color.WHITE);
        media.setBackgroundColor(Color.rgb(0, 90, 160));
        addView(media, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
}
