/*
 * Events of a full-screen ad's display: shown, failed with a message, clicked and closed.
 */
package com.brineria.gameworks_adsdk.gwadsdkcore;

public interface IGameworksADShowListener
{
    void onShowSuccess(String pluginName);

    void onShowFailed(String pluginName, String msg);

    void onADClick(String pluginName);

    void onADClose(String pluginName);
}
