/*
 * Every method opens the same private SharedPreferences file, gameworks_global_prefs. An editor's
 * changes take effect only after the caller applies or commits them, as the privacy dialog does
 * for privacy_confirm.
 */
package com.brineria.gameworks_payment_java.utility;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app-wide preferences file shared by the payment and privacy parts.
 */
public class GlobalPreferences
{
    private static final String PREFS_NAME = "gameworks_global_prefs";

    public static SharedPreferences getGlobalPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static SharedPreferences.Editor getGlobalPrefsEditor(Context context) {
        return getGlobalPrefs(context).edit();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return getGlobalPrefs(context).getBoolean(key, defValue);
    }
}
