/*
 * Holds one billing helper created by Initalize. Resume re-queries purchases, and destroy disposes
 * of the helper and clears the field, so later calls are skipped until Initalize runs again.
 * Start, stop and pause do nothing.
 */
package com.brineria.gameworks_payment_java;

import android.app.Activity;
import android.view.KeyEvent;

import com.brineria.android.billinghelper.IapCheckout;
import com.brineria.gameworks_payment_java.utility.GLog;
import com.brineria.gwjniutils.gwcoreutils.apk.GWApkUtils;

/**
 * Payment facade that the game activity initialises and hands its lifecycle to. On this Google
 * channel it drives the Play billing helper.
 */
public class Elysium
{
    private static IapCheckout iapCheckout;

    public static void Initalize(Activity activity) {
        iapCheckout = new IapCheckout(activity);
        GLog.Log("Elysium", "billing helper created");
    }

    /**
     * Switches only the payment log's debug lines; errors are still written.
     */
    public static void EnableDebug(boolean enable) {
        GLog.setDebug(enable);
    }

    public static void onActivityStart() {
    }

    public static void onActivityStop() {
    }

    public static void onActivityPause() {
    }

    /**
     * Refreshes purchases, which may have changed while the game was in the background.
     */
    public static void onActivityResume() {
        if (iapCheckout != null) iapCheckout.queryPurchases();
    }

    public static void onActivityDestroy() {
        if (iapCheckout != null) iapCheckout.dispose();
        // Cleared so that a resume after destroy does not query a disposed helper.
        iapCheckout = null;
    }

    /**
     * Reached on the second Back press inside the game's exit window: quits the game.
     */
    public static void onKeyDown(int keyCode, KeyEvent event) {
        GWApkUtils.execApplicationQuit();
    }
}
