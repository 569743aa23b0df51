/*
 * Callbacks for a plug-in's banner. Loaded, shown and closed carry the plug-in name; errors carry
 * only a message.
 */
package com.brineria.gameworks_adsdk.gwadsdkcore;

public interface IGameworksADBannerListener
{
    void onBannerLoaded(String pluginName);

    void onBannerError(String msg);

    void onBannerShow(String pluginName);

    void onBannerClose(String pluginName);
}
