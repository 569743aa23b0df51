package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Stand-in for the AppLovin MAX SDK, which no registry here serves. Initialisation reports back on the main looper; ads load only after it.
 */
public class AppLovinSdk
{
    public static final String VERSION = "13.0.0";
    private static AppLovinSdk sInstance;
    private static boolean initialized;
    private static Context appContext;
    private final AppLovinSdkSettings settings = new AppLovinSdkSettings();

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (sInstance == null) sInstance = new AppLovinSdk();
        appContext = context.getApplicationContext();
        return sInstance;
    }

    /** The context that banner views are made in, as the SDK's own MaxAdView(String) does. */
    public static Context getApplicationContext() {
        return appContext;
    }

    /**
     * Static in this stub; the SDK's isInitialized is called on an instance.
     */
    public static boolean isInitialized() {
        return initialized;
    }

    public AppLovinSdkSettings getSettings() {
        return settings;
    }

    /**
     * Makes no network call; initialisation always succeeds on the next main-looper turn.
     */
    public void initialize(AppLovinSdkInitializationConfiguration config, SdkInitializationListener listener) {
        Log.i("AppLovinSdk", "initialize sdkKey=" + config.getSdkKey() + " mediation=" + config.getMediationProvider());
        Log.i("AppLovinSdk", "terms and privacy flow: " + settings.getTermsAndPrivacyPolicyFlowSettings());
        new Handler(Looper.getMainLooper()).post(() -> {
            initialized = true;
            listener.onSdkInitialized(new AppLovinSdkConfiguration());
        });
    }

    /**
     * Only logs, whereas the SDK opens its mediation debugger screen.
     */
    public void showMediationDebugger() {
        Log.i("AppLovinSdk", "mediation debugger");
    }
}
