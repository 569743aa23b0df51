/*
 * Register before use and unregister before the activity goes away. The single static field holds
 * the latest receiver, which unregister removes and clears, so a second unregister does nothing.
 */
package com.valbevan.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Listens for the home key through the system's close-system-dialogs broadcast, whose "reason"
 * extra is "homekey" for that key.
 */
public class HomeReceiverUtil
{
    private static BroadcastReceiver mHomeReceiver;

    public interface HomeKeyListener {
        void onHomeKeyPressed();
    }

    public static void registerHomeKeyReceiver(Activity activity, final HomeKeyListener listener) {
        mHomeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Other close reasons, and a null listener, are ignored. Comparing from the
                // literal side avoids a null pointer when the extra is missing.
                if ("homekey".equals(intent.getStringExtra("reason")) && listener != null) {
                    listener.onHomeKeyPressed();
                }
            }
        };
        activity.registerReceiver(mHomeReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    public static void unregisterHomeKeyReceiver(Activity activity) {
        if (mHomeReceiver != null) {
            activity.unregisterReceiver(mHomeReceiver);
            mHomeReceiver = null;
        }
    }
}
