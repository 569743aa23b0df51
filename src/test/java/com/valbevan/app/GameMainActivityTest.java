/*
 * Drives GameMainActivity under Robolectric to pin down its back-key exit, its home-key receiver
 * and its purchase handling. Back presses go straight to onKeyDown. Process death is read from
 * ShadowProcess, which records the kill and does not end the test JVM. The home-key test reads the
 * private inst_Enable flag by reflection after each broadcast, idling the main looper first so the
 * receiver has run.
 */
package com.valbevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class GameMainActivityTest {

    private static boolean pressBack(GameMainActivity activity) {
        // Only ACTION_DOWN is sent, and the activity is expected to consume it and return true.
        return activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backOnceToastsAndASecondPressWithinTwoSecondsQuits() {
        GameMainActivity activity = Robolectric.buildActivity(GameMainActivity.class).setup().get();

        assertTrue(pressBack(activity));
        assertEquals("Exit Game...", ShadowToast.getTextOfLatestToast());
        // The first press only warns; the process survives.
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));

        assertTrue(pressBack(activity));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    /** The exit window is read from the wall clock, so this test waits it out for real. */
    @Test
    public void aSecondPressAfterTwoSecondsOnlyToastsAgain() throws Exception {
        GameMainActivity activity = Robolectric.buildActivity(GameMainActivity.class).setup().get();

        pressBack(activity);
        // 2100 ms leaves a 100 ms margin past the 2 s window.
        Thread.sleep(2100);
        pressBack(activity);

        // Two toasts and no kill show that the late second press was treated as a new first press.
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void homeKeyIsHeardWhileResumedAndNotAfterPause() throws Exception {
        ActivityController<GameMainActivity> controller = Robolectric.buildActivity(GameMainActivity.class).setup();
        Field heard = GameMainActivity.class.getDeclaredField("inst_Enable");
        heard.setAccessible(true);
        Intent home = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey");
        Intent recents = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "recentapps");

        // A reason other than homekey must leave the flag false.
        RuntimeEnvironment.getApplication().sendBroadcast(recents);
        ShadowLooper.idleMainLooper();
        assertFalse(heard.getBoolean(controller.get()));

        RuntimeEnvironment.getApplication().sendBroadcast(home);
        ShadowLooper.idleMainLooper();
        assertTrue(heard.getBoolean(controller.get()));

        controller.pause();
        // The flag is reset by hand so that a true left over from the earlier broadcast cannot
        // hide a receiver that still hears broadcasts after pause.
        heard.setBoolean(controller.get(), false);
        RuntimeEnvironment.getApplication().sendBroadcast(home);
        ShadowLooper.idleMainLooper();
        assertFalse(heard.getBoolean(controller.get()));
    }

    @Test
    public void removeAdsPurchaseEventCallsRemoveAds() {
        final int[] calls = {0};
        // Made with new rather than through Robolectric, so no lifecycle runs; onBroadcastRecieved
        // is called directly and only the overridden RemoveAds is counted.
        GameMainActivity activity = new GameMainActivity() {
            @Override
            public void RemoveAds() {
                calls[0]++;
            }
        };

        activity.onBroadcastRecieved(GameMainActivity.Purchase, "iap_gems");
        // Only the Purchase event with iap_removeads may call RemoveAds: a purchase of another id
        // and the right id under another event both leave the count at 0.
        activity.onBroadcastRecieved(GameMainActivity.ShowInterstitialFail, "iap_removeads");
        assertEquals(0, calls[0]);
        activity.onBroadcastRecieved(GameMainActivity.Purchase, "iap_removeads");
        assertEquals(1, calls[0]);
    }
}
