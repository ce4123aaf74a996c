package com.lanvavo.diguogameshow;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native-ad form of FGAppItem: title, button text and one description. The current native promo
 * item is set by the game with setItem(json), like FGBannerShower.setItem for the banner.
 */
public class FGAppNativeItem extends FGAppItem {
    public String name;
    public String button;
    public String description;

    private static volatile FGAppNativeItem sItem;

    @Override
    public void parse(JSONObject jsnObject) {
        super.parse(jsnObject);
        this.name = jsnObject.optString("name", "");
        this.button = jsnObject.optString("button", "");
        this.description = jsnObject.optString("description", "");
    }

    /** The current native promo item, or null. */
    public static FGAppNativeItem getItem() {
        return sItem;
    }

    public static void setItem(String rawJson) {
        if (null == rawJson || rawJson.length() <= 2) {
            sItem = null;
            return;
        }
        FGAppNativeItem item = new FGAppNativeItem();
        item.rawJson = rawJson;
        try {
            item.parse(new JSONObject(rawJson));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sItem = item;
    }
}
