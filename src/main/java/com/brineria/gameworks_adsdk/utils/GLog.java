/*
 * Writes every message at debug level under the single tag GWADSDK.
 */
package com.brineria.gameworks_adsdk.utils;

import android.util.Log;

public class GLog
{
    private static final String TAG = "GWADSDK";

    public static void Log(String msg) {
        Log.d(TAG, msg);
    }
}
