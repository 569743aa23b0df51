/*
 * Checks SplashActivity's timed hand-off to GameMainActivity and its consent dialog under
 * Robolectric. Time moves by idling the main looper for a given span, so the 3 s delay is probed
 * at 2900 ms and at 3000 ms without sleeping. The consent step is reached by calling the private
 * startPrivacyOnStartup through reflection, and the newest AlertDialog is then driven by clicking
 * its buttons. Consent is read back through GlobalPreferences under the key privacy_confirm.
 */
package com.valbevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.brineria.gameworks_payment_java.utility.GlobalPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void splashShowsItsImageThenOpensTheGameAfterThreeSeconds() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ImageView view = splash.findViewById(R.id.splashView);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertNotNull(view.getDrawable());

        // 2900 ms is just short of the delay, so nothing may have started yet; the further 100 ms
        // brings the total to exactly 3000.
        ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS);
        // peek leaves the intent queued, so it does not hide a start from later checks.
        assertNull(shadowOf(splash).peekNextStartedActivity());
        assertFalse(splash.isFinishing());

        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(GameMainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void backBeforeThreeSecondsOpensNothing() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        // Going back, then pausing, stopping and destroying before the delay must cancel the
        // pending start; idling the full 3000 ms afterwards shows that nothing fires late.
        controller.get().onBackPressed();
        controller.pause().stop().destroy();

        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    /** The shipped config has IsCn "false", so the splash's consent step is reached directly. */
    private AlertDialog startPrivacy(SplashActivity splash) throws Exception {
        Method start = SplashActivity.class.getDeclaredMethod("startPrivacyOnStartup");
        start.setAccessible(true);
        start.invoke(splash);
        // Gives null when no dialog was shown, which storedConsentSkipsThePopup relies on.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void agreeingStoresConsentAndStartsTheGame() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AlertDialog dialog = startPrivacy(splash);
        // Title and button text are compared exactly, so any change to the dialog's wording breaks
        // this test.
        assertEquals("个人信息保护政策", shadowOf(dialog).getTitle().toString());
        assertEquals("拒绝", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs any work the click posted before the checks below.
        ShadowLooper.idleMainLooper();

        // The default is false, so only a stored true passes.
        assertTrue(GlobalPreferences.getBoolean(splash, "privacy_confirm", false));
        assertEquals(GameMainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void denyingQuitsWithoutStoringConsent() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AlertDialog dialog = startPrivacy(splash);

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        // Denying must both kill the process and leave consent unstored.
        assertFalse(GlobalPreferences.getBoolean(splash, "privacy_confirm", false));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void storedConsentSkipsThePopup() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // apply() updates the in-memory preferences at once, so the reflective call that follows
        // already sees true.
        GlobalPreferences.getGlobalPrefsEditor(splash).putBoolean("privacy_confirm", true).apply();

        assertNull(startPrivacy(splash));
        assertEquals(GameMainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
