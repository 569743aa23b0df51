package com.brineria.gameworks_adsdk.utils;

import android.content.Context;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FrameworkUtils
{
    /**
     * Returns the whole asset as UTF-8 text, or null when it is missing or cannot be read.
     */
    public static String ReadTextFileFromAssets(Context context, String fileName) {
        try (InputStream is = context.getAssets().open(fileName)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = is.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            return bos.toString("UTF-8");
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
        Map<String, String> map = new HashMap<String, String>();
        if (json == null) return map;
        try {
            JSONObject object = new JSONObject(json);
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, object.optString(key));
            }
        } catch (Exception e) {
            GLog.Log("FrameworkUtils::JsonMapConverter: not a JSON object");
        }
        return map;
    }
}
