package com.applovin.mediation;

/**
 * Stand-in for the AppLovin MAX SDK, which no registry here serves. One served ad and what its impression paid, in USD.
 */
public class MaxAd
{
    private final String adUnitId;
    private final MaxAdFormat format;
    private final double revenue;

    public MaxAd(String adUnitId, MaxAdFormat format, double revenue) {
        this.adUnitId = adUnitId;
        this.format = format;
        this.revenue = revenue;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public MaxAdFormat getFormat() {
        return format;
    }

    public double getRevenue() {
        return revenue;
    }

    /**
     * Always "AppLovin" in this stub; the real SDK names the mediated network that served the ad.
     */
    public String getNetworkName() {
        return "AppLovin";
    }

    public String getCreativeId() {
        return null;
    }

    public String getPlacement() {
        return null;
    }
}
