/*
 * Debug output is gated by one static flag that starts true and is shared by all callers. Log(msg)
 * uses the GameWorks tag; Log(tag, msg) uses the caller's tag.
 */
package com.brineria.gameworks_payment_java.utility;

import android.util.Log;

/**
 * The payment SDK's log. Debug lines can be switched off; errors always show.
 */
public class GLog
{
    private static final String TAG = "GameWorks";
    private static boolean isDebug = true;

    public static void setDebug(boolean enable) {
        isDebug = enable;
    }

    public static void Log(String tag, String msg) {
        if (isDebug) Log.d(tag, msg);
    }

    public static void Log(String msg) {
        Log(TAG, msg);
    }

    public static void LogError(String msg) {
        Log.e(TAG, msg);
    }
}
