package com.applovin.mediation.ads;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.sdk.AppLovinSdk;

/**
 * Stand-in for the AppLovin MAX SDK, which no registry here serves. A banner: a plain orange strip, 50 dp high, made in the SDK's context; a load reports on
 * the main looper like the full-screen ads.
 */
public class MaxAdView extends View
{
    private final String adUnitId;
    private MaxAdViewAdListener listener;

    public MaxAdView(String adUnitId) {
        super(AppLovinSdk.getApplicationContext());
        this.adUnitId = adUnitId;
        setBackgroundColor(Color.rgb(255, 152, 0));
        setMinimumHeight((int) (50 * getResources().getDisplayMetrics().density));
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    /**
     * Ignores its listener, so banners in this stub never report revenue; the SDK's banner calls
     * onAdRevenuePaid for each paid impression.
     */
    public void setRevenueListener(MaxAdRevenueListener listener) {
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) return;
            if (AppLovinSdk.isInitialized())
                listener.onAdLoaded(new MaxAd(adUnitId, MaxAdFormat.BANNER, 0));
            else
                listener.onAdLoadFailed(adUnitId, new MaxError("AppLovin SDK not initialized"));
        });
    }
}
