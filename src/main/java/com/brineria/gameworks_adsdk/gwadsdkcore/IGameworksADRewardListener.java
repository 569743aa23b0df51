/*
 * Receives the reward text when a rewarded ad pays out; the tests see coins:10.
 */
package com.brineria.gameworks_adsdk.gwadsdkcore;

public interface IGameworksADRewardListener
{
    void onADRewardSuccess(String reward);
}
