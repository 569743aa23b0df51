package com.applovin.mediation;

/**
 * Stand-in for the AppLovin MAX SDK, which no registry here serves.
 */
public interface MaxRewardedAdListener extends MaxAdListener
{
    void onUserRewarded(MaxAd ad, MaxReward reward);
}
