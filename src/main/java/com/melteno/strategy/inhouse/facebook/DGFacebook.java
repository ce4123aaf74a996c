/*
 * Static helpers for Facebook bidding. They check a placement's server extras, map an ad type and
 * banner height to a BiddingKit bid format, start BiddingKit, and convert a BiddingKit bid into a
 * DGAdBid. When the debugger setting from DataTransferStation is on, validation is stricter and
 * BiddingKit is switched to a debug build.
 */
package com.melteno.strategy.inhouse.facebook;

import android.content.Context;

import com.melteno.googlead.common.model.DGAdType;
import com.melteno.googlead.common.model.DataTransferStation;
import com.melteno.googlead.common.utils.DGAdLog;
import com.melteno.strategy.inhouse.adapter.AdSupports;
import com.melteno.strategy.inhouse.bidding.DGAdBid;
import com.facebook.ads.AdSize;
import com.facebook.biddingkit.bridge.BiddingKit;
import com.facebook.biddingkit.gen.BidWithNotification;
import com.facebook.biddingkit.gen.FacebookAdBidFormat;

import java.util.Map;
import java.util.Random;

public class DGFacebook {
    public static final String APP_ID_KEY = "platform_app_id";
    public static final String PLACEMENT_ID_KEY = "platform_placement_id";

    public static boolean isValid(DGAdType dgAdType, Map<String, Object> serverExtras) {
        // Only in debug mode must both ids be present and the placement id contain the app id. For
        // example, app id "12" with placement id "12_34" passes, and placement id "34" fails. A
        // value stored under either key that is not a String throws ClassCastException here.
        if(DataTransferStation.getSettings().isDebuggerEnabled()) {
            String appId = (String)serverExtras.get(APP_ID_KEY);
            String placementId = (String)serverExtras.get(PLACEMENT_ID_KEY);
            if(placementId == null || appId == null || !placementId.contains(appId)) {
                DGAdLog.INSTANCE.e("DGFacebook", "facebook appid is not pair with placementid!");
                return false;
            }
        }

        // Banner, Hbanner and Bbanner also need an "adHeight" entry; every other type needs only
        // the two id keys.
        if(DGAdType.Banner == dgAdType || DGAdType.Hbanner == dgAdType || DGAdType.Bbanner == dgAdType)
            return serverExtras.containsKey(APP_ID_KEY) && serverExtras.containsKey(PLACEMENT_ID_KEY) && serverExtras.containsKey("adHeight");
        return serverExtras.containsKey(APP_ID_KEY) && serverExtras.containsKey(PLACEMENT_ID_KEY);
    }


    /**
     * Any type outside banner, interstitial, rewarded video and native yields null, as does a
     * banner taller than every supported size.
     */
    public static FacebookAdBidFormat getBidFormat(DGAdType dgAdType, int height) {
        if(DGAdType.Banner == dgAdType || DGAdType.Hbanner == dgAdType || DGAdType.Bbanner == dgAdType)
            return getBannerBidFormat(height);
        else if(DGAdType.Interstitial == dgAdType)
            return FacebookAdBidFormat.INTERSTITIAL;
        else if(DGAdType.RewardedVideo == dgAdType)
            return FacebookAdBidFormat.REWARDED_VIDEO;
        else if(DGAdType.Native == dgAdType)
            return FacebookAdBidFormat.NATIVE;
        else
            return null;
    }

    public static FacebookAdBidFormat getBannerBidFormat(int height) {
        // Each bound is inclusive, and the first size not smaller than the requested height is
        // chosen. A height above the 50 size but no more than the 90 size gives BANNER_HEIGHT_90,
        // and a height above the rectangle size gives null.
        if(height <= AdSize.BANNER_HEIGHT_50.getHeight())
            return FacebookAdBidFormat.BANNER_HEIGHT_50;
        else if(height <= AdSize.BANNER_HEIGHT_90.getHeight())
            return FacebookAdBidFormat.BANNER_HEIGHT_90;
        else if(height <= AdSize.RECTANGLE_HEIGHT_250.getHeight())
            return FacebookAdBidFormat.BANNER_HEIGHT_250;
        else
            return null;
    }


    public static void init(Context context) {
        BiddingKit.init(context.getApplicationContext());
        if(DataTransferStation.getSettings().isDebuggerEnabled())
            BiddingKit.setDebugBuild(true);
        AdSupports.checkFacebookInit(context);
    }


    public static DGAdBid toBid(BidWithNotification facebookBid) {
        if(facebookBid != null) {
            DGAdBid.Builder builder = new DGAdBid.Builder();
            // With test ads on, the scaled price is multiplied by a random factor in [0, 0.5). A
            // bid price of 200 becomes 2.0 normally, but lands somewhere from 0 up to just under
            // 1.0 in test mode.
            if(DataTransferStation.INSTANCE.isTestAdEnabled()) {
                Random random = new Random();
                builder.setPrice(facebookBid.getPrice() * 0.01 * random.nextFloat() * 0.5);
            } else
                builder.setPrice(facebookBid.getPrice() * 0.01);

            builder.setBidderName(facebookBid.getBidderName());
            builder.setPayload(facebookBid.getPayload());
            builder.setCurrency(facebookBid.getCurrency());
            builder.setPlacementId(facebookBid.getPlacementId());

            return builder.build();
        }
        // A null BiddingKit bid yields a null DGAdBid, so callers must check before use.
        return null;
    }
}
