/*
 * Base for ad plug-ins that builds config keys from a plug-in name plus a suffix and reads them
 * from GWADLocalData, which must have loaded its config first.
 */
package com.brineria.gameworks_adsdk.gwadsdkcore;

import com.brineria.gameworks_adsdk.data.GWADLocalData;

/**
 * Reads a plug-in's ids from the local config as "<plugin>.<key>"; a missing key gives "".
 */
public abstract class BaseGameworksAdTemplate
{
    public String getAppid(String pluginName) {
        // For a plug-in named p this reads key p.appid; the other getters use .inst, .video and
        // .banner.
        return GWADLocalData.GetInstance().readProperty(pluginName + ".appid", "");
    }

    public String getInstSceneID(String pluginName) {
        return GWADLocalData.GetInstance().readProperty(pluginName + ".inst", "");
    }

    public String getVideoSceneID(String pluginName) {
        return GWADLocalData.GetInstance().readProperty(pluginName + ".video", "");
    }

    public String getBannerSceneID(String pluginName) {
        return GWADLocalData.GetInstance().readProperty(pluginName + ".banner", "");
    }
}
