/*
 * initialize must run before the lifecycle forwards do anything. It loads the config first so the
 * plug-in's id lookups find values, then calls initComponents, then preloadAd, whose results are
 * only logged.
 */
package com.brineria.gameworks_adsdk.gwadsdkcore;

import android.app.Activity;

import com.brineria.gameworks_adsdk.data.GWADLocalData;
import com.brineria.gameworks_adsdk.gwadsdk_applovin.GWADSDK_applovin;
import com.brineria.gameworks_adsdk.utils.GLog;

/**
 * Entry point of the ad SDK: loads the local config, starts the AppLovin plug-in and hands it the
 * game activity's lifecycle.
 */
public class GWADBox
{
    /**
     * Null until initialize runs; every lifecycle method checks it, so calls made earlier are
     * silently dropped.
     */
    private static IGameworksADTemplate adPlugin;

    public static void initialize(Activity activity) {
        // Runs before the plug-in is built, so reads made while initialising and preloading see
        // the file's values.
        GWADLocalData.GetInstance().loadConfig(activity);
        adPlugin = new GWADSDK_applovin();
        adPlugin.initComponents(activity);
        adPlugin.preloadAd(activity, new IGameworksADPreloadListener() {
            @Override
            public void onPreloadSuccess(String pluginName) {
                GLog.Log("GWADBox::preload success: " + pluginName);
            }

            @Override
            public void onPreloadFailed(String pluginName, String msg) {
                GLog.Log("GWADBox::preload failed: " + pluginName + " " + msg);
            }
        });
    }

    public static void onStart(Activity activity) {
        if (adPlugin != null) adPlugin.onActivityStart(activity);
    }

    public static void onStop(Activity activity) {
        if (adPlugin != null) adPlugin.onActivityStop(activity);
    }

    public static void onPause(Activity activity) {
        if (adPlugin != null) adPlugin.onActivityPause(activity);
    }

    public static void onResume(Activity activity) {
        if (adPlugin != null) adPlugin.onActivityResume(activity);
    }

    /**
     * Forwards destroy but keeps the plug-in reference, so later lifecycle calls still reach it.
     */
    public static void onDestroy(Activity activity) {
        if (adPlugin != null) adPlugin.onActivityDestroy(activity);
    }
}
