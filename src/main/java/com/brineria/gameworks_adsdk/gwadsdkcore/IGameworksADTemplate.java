/*
 * Contract between the ad box and an ad plug-in. It covers one-time setup, preload and reload,
 * availability and show calls for each format, lifecycle forwarding, and listener setters for
 * show, reward, banner and event tracking.
 */
package com.brineria.gameworks_adsdk.gwadsdkcore;

import android.app.Activity;

/**
 * What every ad plug-in offers the ad box.
 */
public interface IGameworksADTemplate
{
    void initComponents(Activity activity);

    String getPluginName();

    String getVersionCode();

    boolean isInstAdAvaliable();

    boolean isVideoAdAvaliable();

    boolean isBannerAdAvaliable();

    void enableTestMode();

    /**
     * Called after initComponents. In the tests the listener also hears the reload that follows a
     * closed ad or a failed display.
     */
    void preloadAd(Activity activity, IGameworksADPreloadListener listener);

    void onActivityResume(Activity activity);

    void onActivityDestroy(Activity activity);

    void onActivityPause(Activity activity);

    void onActivityStart(Activity activity);

    void onActivityStop(Activity activity);

    void reloadAd(Activity activity);

    void reloadBanner(Activity activity);

    /**
     * The tests pass "video" for a rewarded ad and "banner" to make the banner visible.
     */
    void showAd(Activity activity, String AdType);

    void showBanner(Activity activity);

    void hideBanner(Activity activity);

    void showInstAd(Activity activity);

    void showVideoAd(Activity activity);

    void setBannerListener(IGameworksADBannerListener listener);

    void setAdListener(IGameworksADShowListener listener);

    void setAdRewardListener(IGameworksADRewardListener listener);

    void setBannerLayoutGravity(int position);

    int getPriority(String byKeyWord);

    void setAdEventTrackListener(IGameworksAdEventTrackListener listener);
}
