/*
 * Extends the generic app item with banner fields parsed from the same JSON: a display name,
 * button text, a list of description strings and an interval for showing them. build wraps a raw
 * JSON string into an item and keeps the text in rawJson.
 */
package com.lanvavo.diguogameshow;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FGAppBannerItem extends FGAppItem {
    public static final String adgroup = "banner";

    public String name;
    public String button;
    public String[] descriptions;
    public int descriptionIntervalMs;

    @Override
    public void parse(JSONObject jsnObject) {
        super.parse(jsnObject);

        this.name = jsnObject.optString("name", "");
        this.button = jsnObject.optString("button", "");
        // This has to run after super.parse, which fills imageURL from "image_url"; "icon_url" is
        // used only when that came back empty.
        if (TextUtils.isEmpty(this.imageURL)) {
            this.imageURL = jsnObject.optString("icon_url", "");
        }

        // Reset first so that re-parsing JSON without a "descriptions" array clears old values. A
        // key whose value is not an array also leaves null, and non-string elements are turned
        // into strings by optString.
        this.descriptions = null;
        if (jsnObject.has("descriptions")) {
            JSONArray jsonArray = jsnObject.optJSONArray("descriptions");
            if (null != jsonArray) {
                List<String> list = new ArrayList<String>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    list.add(jsonArray.optString(i));
                }
                this.descriptions = list.toArray(new String[list.size()]);
            }
        }

        // The value is in seconds and is stored in milliseconds: 2.5 becomes 2500. A missing key
        // gives NaN from optDouble, which the int cast turns into 0.
        this.descriptionIntervalMs = (int)(jsnObject.optDouble("desc_interval") * 1000);
    }

    public static FGAppBannerItem build(String rawJson) {
        // Strings of two characters or fewer, such as "{}", count as no item at all.
        if (null == rawJson || rawJson.length() <= 2) {
            return null;
        }

        FGAppBannerItem item = new FGAppBannerItem();
        item.rawJson = rawJson;
        try {
            item.parse(new JSONObject(rawJson));
        } catch (JSONException e) {
            e.printStackTrace();
            // When the text is not valid JSON, the item is still returned with rawJson set but
            // every parsed field left at its Java default.
            return item;
        }

        return item;
    }
}
