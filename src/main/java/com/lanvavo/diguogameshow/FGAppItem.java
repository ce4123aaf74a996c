/*
 * Holds one promoted app entry parsed from JSON: package name, store link, tracking strings, image
 * URL, weight, tag and a local image file path. isValid requires a package and a store URL, and
 * isEmpty also requires the local path, so an item with no downloaded image has nothing to show.
 */
package com.lanvavo.diguogameshow;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class FGAppItem {
    public String rawJson;

    public int weight;
    public String appPackage;
    public String storeURL;
    public String adjust_tracker;
    public String adjust_creative;
    public String imageURL;
    public int tag;

    public String localImagePath;

    public boolean isValid() {
        return !TextUtils.isEmpty(appPackage) && !TextUtils.isEmpty(storeURL);
    }

    /**
     * Example: package and store_url are set but c_native_img_url is missing, so the item is valid
     * yet still empty.
     */
    public boolean isEmpty() {
        return !isValid() || TextUtils.isEmpty(localImagePath);
    }

    public void parse(JSONObject jsnObject) {
        // Missing keys give 0 for the ints and "" for the strings, so after parse none of these
        // string fields is null.
        this.weight = jsnObject.optInt("weight");
        this.appPackage = jsnObject.optString("package", "");
        this.storeURL = jsnObject.optString("store_url", "");
        this.adjust_tracker = jsnObject.optString("adjust_tracker", "");
        this.adjust_creative = jsnObject.optString("adjust_creative", "");
        this.imageURL = jsnObject.optString("image_url", "");
        this.tag = jsnObject.optInt("c_tag");

        // local image path
        this.localImagePath = jsnObject.optString("c_native_img_url", "");
    }

    /**
     * A null string or one of two characters or fewer gives null. Unparseable JSON gives an item
     * with only rawJson filled in.
     */
    public static FGAppItem build(String rawJson) {
        if (null == rawJson || rawJson.length() <= 2) {
            return null;
        }

        FGAppItem item = new FGAppItem();
        item.rawJson = rawJson;
        try {
            item.parse(new JSONObject(rawJson));
        } catch (JSONException e) {
            e.printStackTrace();
            return item;
        }

        return item;
    }
}
