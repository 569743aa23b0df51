/*
 * Helpers for the ad SDK's config: read an asset as text, then flatten a JSON object into a string
 * map. Failures in either step are logged and become null or an empty map, so callers never see an
 * exception.
 */
package com.brineria.gameworks_adsdk.utils;

import android.content.Context;

import com.brineria.gameworks_adsdk.network.HttpHelper;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FrameworkUtils
{
    /**
     * Returns the whole asset as text, or null when it is missing or cannot be read.
     */
    public static String ReadTextFileFromAssets(Context context, String fileName) {
        try {
            return HttpHelper.StreamToString(context.getAssets().open(fileName));
        } catch (Exception e) {
            GLog.Log("FrameworkUtils::ReadTextFileFromAssets failed: " + fileName);
            return null;
        }
    }

    /**
     * Flattens one JSON object into its keys and string values. Null or malformed text gives an
     * empty map.
     */
    public static Map<String, String> JsonMapConverter(String json) {
        // A HashMap keeps no key order from the file.
        Map<String, String> map = new HashMap<String, String>();
        if (json == null) return map;
        try {
            JSONObject object = new JSONObject(json);
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // optString turns every value into text: {"a":3} stores "3", and a nested object
                // is stored as its JSON text.
                map.put(key, object.optString(key));
            }
        } catch (Exception e) {
            GLog.Log("FrameworkUtils::JsonMapConverter: not a JSON object");
        }
        return map;
    }
}
