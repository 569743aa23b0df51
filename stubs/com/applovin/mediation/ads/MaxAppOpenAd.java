package com.applovin.mediation.ads;

import com.applovin.mediation.MaxAdFormat;

/**
 * Stand-in for the AppLovin MAX SDK, which no registry here serves.
 */
public class MaxAppOpenAd extends MaxFullscreenAd
{
    public MaxAppOpenAd(String adUnitId) {
        super(adUnitId, MaxAdFormat.APP_OPEN);
    }

    public void showAd() {
        show(null);
    }
}
