/*
 * Reports whether a plug-in's preload succeeded, or failed with a message.
 */
package com.brineria.gameworks_adsdk.gwadsdkcore;

public interface IGameworksADPreloadListener
{
    void onPreloadSuccess(String pluginName);

    void onPreloadFailed(String pluginName, String msg);
}
