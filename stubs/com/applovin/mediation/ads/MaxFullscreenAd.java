package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.sdk.AppLovinSdk;

/**
 * Stand-in for the AppLovin MAX SDK, which no registry here serves. What the full-screen ads share: a load reports on the main looper, loaded once the SDK is
 * initialised and failed before; an ad is ready from its load to its show; a show reports
 * displayed, the paid impression, then hidden, or a display failure on a finishing activity.
 */
abstract class MaxFullscreenAd
{
    /** What one impression pays, in USD. */
    static final double IMPRESSION_REVENUE = 0.002;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final String adUnitId;
    private final MaxAdFormat format;
    MaxAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private boolean ready;

    MaxFullscreenAd(String adUnitId, MaxAdFormat format) {
        this.adUnitId = adUnitId;
        this.format = format;
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        this.revenueListener = listener;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Never fetches an ad, unlike the SDK; readiness here depends only on the SDK having been
     * initialised.
     */
    public void loadAd() {
        mainHandler.post(() -> {
            if (AppLovinSdk.isInitialized()) {
                ready = true;
                if (listener != null) listener.onAdLoaded(new MaxAd(adUnitId, format, IMPRESSION_REVENUE));
            } else if (listener != null) {
                listener.onAdLoadFailed(adUnitId, new MaxError("AppLovin SDK not initialized"));
            }
        });
    }

    /**
     * Plays the whole impression synchronously, whereas the SDK opens its own ad screen and
     * reports hidden only once the user closes it.
     */
    void show(Activity activity) {
        MaxAd ad = new MaxAd(adUnitId, format, IMPRESSION_REVENUE);
        if (!ready || activity != null && activity.isFinishing()) {
            if (listener != null) listener.onAdDisplayFailed(ad, new MaxError(ready ? "activity is finishing" : "ad not ready"));
            return;
        }
        ready = false;
        if (listener != null) listener.onAdDisplayed(ad);
        if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
        onShown(ad);
        if (listener != null) listener.onAdHidden(ad);
    }

    void onShown(MaxAd ad) {
    }
}
