package com.singular.sdk;

import android.util.Log;

/**
 * Stand-in for the Singular SDK, which no registry here serves: each ad revenue event and its
 * values go to the log.
 */
public class Singular
{
    /**
     * Logs only; Singular reports it.
     */
    public static void adRevenue(SingularAdData data) {
        Log.i("Singular", "adRevenue " + data);
    }
}
