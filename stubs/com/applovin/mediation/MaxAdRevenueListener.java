package com.applovin.mediation;

/**
 * Stand-in for the AppLovin MAX SDK, which no registry here serves.
 */
public interface MaxAdRevenueListener
{
    void onAdRevenuePaid(MaxAd ad);
}
