/*
 * Runs as a JUnit test but asserts nothing: it only prints what is showing at each stage, so it
 * passes whenever no step throws.
 */
package com.valbevan.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Starts the app as the launcher does, playing the host's part: it opens SplashActivity, lets 3 s
 * of its clock pass, opens the activity the splash asks for, and lets the game's first 5 s run.
 * The app's log lines go to standard output. Run it with README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        System.out.println("showing: " + splash.getClass().getSimpleName());
        // Advances the main looper's clock rather than real time, so the splash's delay passes at
        // once.
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("splash finished: " + splash.isFinishing() + ", starts: " + (next == null ? null : next.getComponent().getClassName()));
        // When the splash started nothing, the run prints the title of the newest dialog, or null
        // if none was shown, and stops.
        if (next == null) {
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            System.out.println("dialog showing: " + (dialog == null ? null : shadowOf(dialog).getTitle()));
            return;
        }
        // The activity class is taken from the intent rather than fixed, and the intent itself is
        // passed on so its extras reach the next activity.
        Class<? extends Activity> game = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(game, next).setup().get();
        System.out.println("showing: " + activity.getClass().getSimpleName());
        ShadowLooper.idleMainLooper(5000, TimeUnit.MILLISECONDS);
        System.out.println("showing: " + activity.getClass().getSimpleName() + " (5 s later)");
    }
}
