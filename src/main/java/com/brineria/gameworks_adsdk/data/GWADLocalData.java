/*
 * Lazily created singleton that loads GameConf.json from the app's assets into a flat string map
 * and answers lookups with a caller-given default.
 */
package com.brineria.gameworks_adsdk.data;

import android.content.Context;

import com.brineria.gameworks_adsdk.utils.FrameworkUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * The ad settings of assets/GameConf.json, held once loaded.
 */
public class GWADLocalData
{
    private static GWADLocalData sInstance;
    /**
     * Replaced whole by each loadConfig call. Until then, or when the file is missing or not a
     * JSON object, it is empty and every read returns its default.
     */
    private Map<String, String> properties = new HashMap<String, String>();

    public static synchronized GWADLocalData GetInstance() {
        if (sInstance == null) {
            sInstance = new GWADLocalData();
        }
        return sInstance;
    }

    public void loadConfig(Context context) {
        properties = FrameworkUtils.JsonMapConverter(FrameworkUtils.ReadTextFileFromAssets(context, "GameConf.json"));
    }

    public String readProperty(String key, String defValue) {
        String value = properties.get(key);
        return value == null ? defValue : value;
    }
}
