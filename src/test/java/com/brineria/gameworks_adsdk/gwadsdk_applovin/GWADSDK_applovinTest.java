/*
 * Robolectric tests of the AppLovin plug-in: game-start setup, preload, rewarded and interstitial
 * shows, reload after a close or a failed display, paid-impression logging and the banner view.
 * Listener callbacks are appended to events as short strings, and each assertion compares the
 * whole list, so both content and order count.
 */
package com.brineria.gameworks_adsdk.gwadsdk_applovin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdk;
import com.brineria.gameworks_adsdk.data.GWADLocalData;
import com.brineria.gameworks_adsdk.gwadsdkcore.GWADBox;
import com.brineria.gameworks_adsdk.gwadsdkcore.IGameworksADPreloadListener;
import com.brineria.gameworks_adsdk.gwadsdkcore.IGameworksADShowListener;
import com.brineria.gameworks_adsdk.gwadsdkcore.IGameworksADTemplate;
import com.valbevan.app.GameMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GWADSDK_applovinTest {
    private final List<String> events = new ArrayList<>();
    private Activity activity;

    /** The SDK stand-in's state is static; each test starts with it not yet initialised. */
    @Before
    public void resetSdk() throws Exception {
        Field initialized = AppLovinSdk.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        // Clears AppLovinSdk's private static initialized flag. The config is then loaded through
        // a fresh activity so the plug-in's ad unit ids resolve.
        initialized.setBoolean(null, false);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        GWADLocalData.GetInstance().loadConfig(activity);
    }

    private static boolean logged(String tag, String text) {
        // Substring match over every log line of the tag.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
    }

    private IGameworksADPreloadListener preloadRecorder() {
        // Plugin name and message are dropped; only the kind of result is recorded.
        return new IGameworksADPreloadListener() {
            @Override
            public void onPreloadSuccess(String pluginName) {
                events.add("preloaded");
            }

            @Override
            public void onPreloadFailed(String pluginName, String msg) {
                events.add("preload failed");
            }
        };
    }

    private IGameworksADShowListener showRecorder() {
        return new IGameworksADShowListener() {
            @Override
            public void onShowSuccess(String pluginName) {
                events.add("shown");
            }

            @Override
            public void onShowFailed(String pluginName, String msg) {
                events.add("show failed");
            }

            @Override
            public void onADClick(String pluginName) {
                events.add("click");
            }

            @Override
            public void onADClose(String pluginName) {
                events.add("close");
            }
        };
    }

    /** Initialised and preloaded as GWADBox does, with every delay run out. */
    private GWADSDK_applovin readyPlugin() {
        GWADSDK_applovin plugin = new GWADSDK_applovin();
        plugin.initComponents(activity);
        plugin.preloadAd(activity, preloadRecorder());
        // Four seconds of main-looper time, so delayed loads and retries finish before the test
        // goes on.
        ShadowLooper.idleMainLooper(4000, TimeUnit.MILLISECONDS);
        return plugin;
    }

    @Test
    public void startingTheGameInitialisesTheSdkShowsTheSplashAdAndPreloads() throws Exception {
        Robolectric.buildActivity(GameMainActivity.class).setup();
        // Game start runs GWADBox.initialize; after the delay both full-screen ads are loaded and
        // the splash ad has been shown.
        ShadowLooper.idleMainLooper(4000, TimeUnit.MILLISECONDS);

        Field field = GWADBox.class.getDeclaredField("adPlugin");
        field.setAccessible(true);
        IGameworksADTemplate plugin = (IGameworksADTemplate) field.get(null);
        assertTrue(plugin.isInstAdAvaliable());
        assertTrue(plugin.isVideoAdAvaliable());
        assertTrue(logged("GWADSDK", "splash ad displayed"));
    }

    @Test
    public void rewardedShowReportsTheRewardThenClose() {
        GWADSDK_applovin plugin = readyPlugin();
        plugin.setAdListener(showRecorder());
        plugin.setAdRewardListener(reward -> events.add("reward " + reward));
        // Events from preloading are cleared so only the show sequence is compared.
        events.clear();

        plugin.showAd(activity, "video");
        // Runs the tasks already due, without advancing the clock.
        ShadowLooper.idleMainLooper();

        // The ad reloads once it is closed.
        assertEquals(List.of("shown", "reward coins:10", "close", "preloaded"), events);
        assertTrue(plugin.isVideoAdAvaliable());
    }

    @Test
    public void adsThatFailToDisplayAreReloaded() {
        GWADSDK_applovin plugin = readyPlugin();
        plugin.setAdListener(showRecorder());
        events.clear();
        // A finished activity makes both displays fail; each failure is reported before either
        // reload reports preloaded.
        activity.finish();

        plugin.showInstAd(activity);
        plugin.showVideoAd(activity);
        ShadowLooper.idleMainLooper();

        assertEquals(List.of("show failed", "show failed", "preloaded", "preloaded"), events);
    }

    @Test
    public void showWithNoAdReadyReportsShowFailed() {
        GWADSDK_applovin plugin = new GWADSDK_applovin();
        // Initialised but never preloaded, so no ad is ready and no reload event follows the
        // failures.
        plugin.initComponents(activity);
        plugin.setAdListener(showRecorder());

        plugin.showInstAd(activity);
        plugin.showVideoAd(activity);
        ShadowLooper.idleMainLooper();

        assertEquals(List.of("show failed", "show failed"), events);
    }

    @Test
    public void paidImpressionIsLoggedToFirebaseAndSingular() {
        GWADSDK_applovin plugin = readyPlugin();
        plugin.showInstAd(activity);
        ShadowLooper.idleMainLooper();

        // The interstitial's impression logs ad_impression with its unit name, value 0.002 and
        // USD, and Singular gets the same unit id.
        assertTrue(logged("FirebaseAnalytics", "logEvent ad_impression"));
        assertTrue(logged("FirebaseAnalytics", "ad_unit_name=local-inst-unit"));
        assertTrue(logged("FirebaseAnalytics", "value=0.002"));
        assertTrue(logged("FirebaseAnalytics", "currency=USD"));
        assertTrue(logged("Singular", "ad_unit_id=local-inst-unit"));
    }

    /**
     * Before the SDK is initialised every load fails: the interstitial's first failure and two
     * retries use up the shared budget of three, so the rewarded ad's failure is not retried.
     */
    @Test
    public void failedLoadsShareARetryBudgetOfThree() {
        GWADSDK_applovin plugin = new GWADSDK_applovin();
        // currentActivity is set directly instead of calling initComponents, so the SDK stays
        // uninitialised and every load fails.
        plugin.currentActivity = activity;
        plugin.preloadAd(activity, preloadRecorder());
        ShadowLooper.idleMainLooper(4000, TimeUnit.MILLISECONDS);

        // Four failures in all, and neither format ends up available.
        assertEquals(4, events.size());
        assertTrue(events.stream().allMatch("preload failed"::equals));
        assertFalse(plugin.isInstAdAvaliable());
        assertFalse(plugin.isVideoAdAvaliable());
    }

    @Test
    public void bannerIsAddedToTheActivityAndShownOnRequest() {
        GWADSDK_applovin plugin = readyPlugin();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The banner view is the content view's last child after preloading.
        View banner = content.getChildAt(content.getChildCount() - 1);
        assertTrue(banner instanceof MaxAdView);

        plugin.hideBanner(activity);
        assertEquals(View.GONE, banner.getVisibility());
        // showAd with "banner" makes the hidden banner visible again.
        plugin.showAd(activity, "banner");
        assertEquals(View.VISIBLE, banner.getVisibility());
    }
}
