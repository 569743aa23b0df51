package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the AppLovin MAX SDK, which no registry here serves. One instance per ad unit id; a watched ad rewards 10 "coins" before it is hidden.
 */
public class MaxRewardedAd extends MaxFullscreenAd
{
    private static final Map<String, MaxRewardedAd> instances = new HashMap<>();

    private MaxRewardedAd(String adUnitId) {
        super(adUnitId, MaxAdFormat.REWARDED);
    }

    public static synchronized MaxRewardedAd getInstance(String adUnitId) {
        MaxRewardedAd ad = instances.get(adUnitId);
        if (ad == null) {
            ad = new MaxRewardedAd(adUnitId);
            instances.put(adUnitId, ad);
        }
        return ad;
    }

    public void setListener(MaxRewardedAdListener listener) {
        super.setListener(listener);
    }

    public void showAd(Activity activity) {
        show(activity);
    }

    @Override
    void onShown(MaxAd ad) {
        // A fixed reward in this stub; the SDK takes the label and amount from the ad unit's
        // server-side settings.
        if (listener != null) ((MaxRewardedAdListener) listener).onUserRewarded(ad, new MaxReward("coins", 10));
    }
}
