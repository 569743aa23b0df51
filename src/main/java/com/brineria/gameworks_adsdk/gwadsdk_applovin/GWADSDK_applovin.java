/*
 * Adapts the AppLovin MAX mediation SDK to the Gameworks ad template interface. initComponents
 * sets up the consent flow and starts the SDK, and the completion callback loads an app-open ad
 * and shows it as soon as it loads, if one is configured. preloadAd reads the interstitial,
 * rewarded and banner unit IDs from the base template and schedules each load on a shared
 * main-looper handler; each loader reuses its ad object when the same ID comes again and otherwise
 * builds a new one with listeners. Those listeners set the availability flags, forward events to
 * whichever preload, show, reward and banner listeners are set at that moment, and reload after a
 * close or display failure. Every ad object sends paid impressions to logAdRevenue, which reports
 * them to Firebase Analytics and Singular.
 */
package com.brineria.gameworks_adsdk.gwadsdk_applovin;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxAppOpenAd;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkInitializationConfiguration;
import com.applovin.sdk.AppLovinSdkSettings;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.brineria.gameworks_adsdk.data.GWADLocalData;
import com.brineria.gameworks_adsdk.gwadsdkcore.BaseGameworksAdTemplate;
import com.brineria.gameworks_adsdk.gwadsdkcore.IGameworksADBannerListener;
import com.brineria.gameworks_adsdk.gwadsdkcore.IGameworksADPreloadListener;
import com.brineria.gameworks_adsdk.gwadsdkcore.IGameworksADRewardListener;
import com.brineria.gameworks_adsdk.gwadsdkcore.IGameworksADShowListener;
import com.brineria.gameworks_adsdk.gwadsdkcore.IGameworksADTemplate;
import com.brineria.gameworks_adsdk.gwadsdkcore.IGameworksAdEventTrackListener;
import com.brineria.gameworks_adsdk.utils.GLog;
import com.singular.sdk.Singular;
import com.singular.sdk.SingularAdData;

public class GWADSDK_applovin extends BaseGameworksAdTemplate implements IGameworksADTemplate
{
    /**
     * Plugin key that the base-template lookups (getAppid and the scene ID getters) receive
     * through getPluginName, and the source mark passed to the listener callbacks that take one.
     */
    public final static String ADSRV_MARK = "applovin";
    public final static String ADSRV_VERSION = AppLovinSdk.VERSION;
    /**
     * Set true by the rewarded onAdLoaded and cleared on load failure, close or display failure.
     * isVideoAdAvaliable returns this flag alone and does not ask the ad whether it is ready.
     */
    private boolean videoAdAvaliable;
    /**
     * Interstitial counterpart of videoAdAvaliable, kept by the interstitial listener in the same
     * way and returned as-is by isInstAdAvaliable.
     */
    private boolean instAdAvaliable;
    private IGameworksADRewardListener rewardListener;
    private IGameworksADBannerListener bannerlistener;
    /**
     * Shared by the interstitial and rewarded loads, so one preloadAd call can produce several
     * success and failure callbacks: one per unit that loads or fails, plus one per failed retry.
     */
    private IGameworksADPreloadListener preloadListener;
    /**
     * Receives display, click, close and show-failure events from both the interstitial and the
     * rewarded ad, and the not-ready failures from showInstAd and showVideoAd.
     */
    private IGameworksADShowListener videoListener;

    private MaxInterstitialAd interstitialAd;
    private MaxRewardedAd rewardedAd;
    private MaxAdView bannerAdView;
    private MaxAppOpenAd splashAd;

    /**
     * Unit ID this interstitial object was built for; a later load with the same ID reloads the
     * object, a different ID replaces it.
     */
    private String loadedInterstitialId;
    private String loadedRewardedId;
    private String loadedBannerId;

    /**
     * Retry budget shared by interstitial and rewarded load failures: each failure decrements it
     * and retries only while it stays above zero, and only an interstitial load success resets it
     * to 3. Example: from 3, two interstitial failures leave 1 and retry twice; a rewarded failure
     * then drops it to 0 and that load is not retried.
     */
    private int mReloadTimes = 3;

    //CONFIG
    public Activity currentActivity;
    /**
     * Read in initComponents and in its init callback, so enableTestMode must run before
     * initComponents for the GDPR debug geography to apply.
     */
    private boolean isTestMode = false;

    private boolean isBannerShown = false;

    private FirebaseAnalytics firebaseAnalytics;

    /**
     * Main-looper handler, so every delayed load runs on the UI thread, where the banner view can
     * be added to the activity. Being static, it is shared by all instances of this class.
     */
    private static Handler adHandler = new Handler(Looper.getMainLooper());

    public GWADSDK_applovin()
    {
        super();
        instAdAvaliable = false;
        videoAdAvaliable = false;
    }

    /**
     * Keeps the activity that later banner loads attach to, then sets the terms and privacy flow
     * options before calling initialize with the app ID looked up under getPluginName. In test
     * mode the flow is forced to the GDPR debug geography and, once init completes, the mediation
     * debugger opens. The splash load starts only inside the completion callback, so the app-open
     * ad is never requested before the SDK is initialized.
     */
    @Override
    public void initComponents(Activity activity)
    {
        currentActivity = activity;
        GLog.Log(String.format("GWADSDK_applovin::initComponents: Init applovin using appid:%s", getAppid(getPluginName())));
        firebaseAnalytics = FirebaseAnalytics.getInstance(activity);

        AppLovinSdkSettings settings = AppLovinSdk.getInstance(activity).getSettings();
        
        settings.getTermsAndPrivacyPolicyFlowSettings().setEnabled(true);
        settings.getTermsAndPrivacyPolicyFlowSettings().setPrivacyPolicyUri(Uri.parse("https://privacy.example/PrivacyPolicyEn.html"));
        if (isTestMode) {
            settings.getTermsAndPrivacyPolicyFlowSettings().setDebugUserGeography(AppLovinSdkConfiguration.ConsentFlowUserGeography.GDPR);
        }
        // Turns off the terms and privacy alert for users placed in GDPR regions, while the flow
        // itself stays enabled.
        settings.getTermsAndPrivacyPolicyFlowSettings().setShowTermsAndPrivacyPolicyAlertInGdpr(false);
        AppLovinSdkInitializationConfiguration initConfig = AppLovinSdkInitializationConfiguration.builder(getAppid(getPluginName()))
                .setMediationProvider("max")
                .build();
        AppLovinSdk.getInstance(activity)
                .initialize(initConfig, 
                            configuration -> {
                                GLog.Log("GWADSDK_applovin::SDK initialized successfully");
                                if (isTestMode) {
                                    AppLovinSdk.getInstance(currentActivity).showMediationDebugger();
                                }
                                
                                // SDK 初始化完成后，加载开屏广告
                                loadSplashAd();
                            }
                );
    }

    @Override
    public String getPluginName() {
        return ADSRV_MARK;
    }

    @Override
    public String getVersionCode() {
        return ADSRV_VERSION;
    }

    @Override
    public boolean isInstAdAvaliable() {
        return instAdAvaliable;
    }

    @Override
    public boolean isVideoAdAvaliable() {
        return videoAdAvaliable;
    }

    /**
     * Reports only that a banner unit ID is configured, not that a banner has loaded or been
     * shown.
     */
    @Override
    public boolean isBannerAdAvaliable()
    {
        return !TextUtils.isEmpty(getBannerSceneID(getPluginName()));
    }

    @Override
    public void enableTestMode()
    {
        isTestMode = true;
    }

    /**
     * Replaces the preload listener, then schedules a load for each unit whose ID is non-empty.
     * The loads run later on the handler, so this catch covers only the ID lookups and the
     * scheduling, not the loads themselves.
     */
    @Override
    public void preloadAd(Activity activity, IGameworksADPreloadListener listener)
    {
        preloadListener = listener;
        try
        {
            final String instcodeId = getInstSceneID(getPluginName());
            final String videoCodeId = getVideoSceneID(getPluginName());
            final String bannerCodeId = getBannerSceneID(getPluginName());
            if(!TextUtils.isEmpty(instcodeId))
            {
                loadInterstitial(instcodeId);
            }
            if(!TextUtils.isEmpty(videoCodeId))
            {
                loadVideo(videoCodeId);
            }
            if(!TextUtils.isEmpty(bannerCodeId))
            {
                loadBanner(bannerCodeId);
            }
        }
        catch (Exception e)
        {
            if(preloadListener != null)
                preloadListener.onPreloadFailed(ADSRV_MARK, e.getMessage());
        }
    }

    /**
     * Set as the revenue listener on every ad object. Returns early, skipping Singular as well,
     * until initComponents has set firebaseAnalytics.
     */
    private void logAdRevenue(MaxAd ad) {
        if (firebaseAnalytics == null) {
            return;
        }
        
        double revenue = ad.getRevenue();
        String networkName = ad.getNetworkName();
        String adUnitId = ad.getAdUnitId();
        String format = ad.getFormat().getLabel();

        // 构建 Firebase 广告收入事件
        Bundle params = new Bundle();
        params.putString("ad_format", format);                          // 广告格式
        params.putString("ad_unit_name", adUnitId);                     // 广告单元ID
        params.putString("ad_source", networkName);                     // 广告源 (如 AppLovin, AdMob, etc.)
        params.putString("currency", "USD");                            // 货币类型
        params.putDouble("value", revenue);                             // 收入金额
        // A null creative ID becomes an empty string, so the event always carries the parameter as
        // a string.
        params.putString("creative_id", ad.getCreativeId() != null ? ad.getCreativeId() : ""); // 创意ID

        GLog.Log(String.format("[Revenue] format=%s network=%s revenue=%f adUnitId=%s", 
                format, networkName, revenue, adUnitId));

        // 使用标准的广告展示事件
        firebaseAnalytics.logEvent("ad_impression", params);

        // 通知 Singular
        Singular.adRevenue(new SingularAdData("MAX", "USD", revenue)
                .withNetworkName(networkName)
                .withAdType(format)
                .withAdUnitId(adUnitId)
                .withAdPlacementName(ad.getPlacement()));
    }

    /**
     * Reads the app-open unit ID from local data under the applovin.splash key and returns without
     * creating an ad when it is empty. The ad is shown from onAdLoaded. splashAd is set to null
     * after a close or a display failure, while a load failure leaves the object in place and
     * nothing retries it.
     */
    private void loadSplashAd() {
        // 从配置中获取 splash 广告单元ID
        String splashUnitId = GWADLocalData.GetInstance()
                .readProperty("applovin.splash", "");
        
        if (TextUtils.isEmpty(splashUnitId)) {
            GLog.Log("GWADSDK_applovin::splash ad unit id not configured, skip");
            return;
        }

        GLog.Log("GWADSDK_applovin::loadSplashAd: " + splashUnitId);
        
        splashAd = new MaxAppOpenAd(splashUnitId);
        splashAd.setRevenueListener(this::logAdRevenue);
        
        splashAd.setListener(new MaxAdListener() {
            @Override
            public void onAdLoaded(MaxAd ad) {
                GLog.Log("GWADSDK_applovin::splash ad loaded, showing...");
                // 广告加载完成后自动展示
                splashAd.showAd();
            }

            @Override
            public void onAdLoadFailed(String adUnitId, MaxError error) {
                GLog.Log("GWADSDK_applovin::splash ad load failed: " + error.getMessage());
            }

            @Override
            public void onAdDisplayed(MaxAd ad) {
                GLog.Log("GWADSDK_applovin::splash ad displayed");
            }

            @Override
            public void onAdHidden(MaxAd ad) {
                GLog.Log("GWADSDK_applovin::splash ad closed");
                splashAd = null;
            }

            @Override
            public void onAdClicked(MaxAd ad) {
                // 开屏广告点击
            }

            @Override
            public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                GLog.Log("GWADSDK_applovin::splash ad display failed: " + error.getMessage());
                splashAd = null;
            }
        });

        splashAd.loadAd();
    }

    /**
     * After a 1500 ms delay on the main handler, reloads the existing interstitial when it was
     * built for this same ID; otherwise it records the ID, builds a new ad with revenue and event
     * listeners, and loads it. The listeners read the interstitialAd field when they fire, so a
     * retry or reload always acts on whichever object the field holds at that moment.
     */
    private void loadInterstitial(final String codeId)
    {
        adHandler.postDelayed(() -> {
            // A null object or a different ID both lead to building a new ad, so switching unit
            // IDs replaces the current interstitial.
            if(interstitialAd !=null && loadedInterstitialId!=null && loadedInterstitialId.equals(codeId))
            {
                interstitialAd.loadAd();
            }
            else
            {
                loadedInterstitialId = codeId;
                interstitialAd = new MaxInterstitialAd(codeId);
                interstitialAd.setRevenueListener(this::logAdRevenue);
                
                interstitialAd.setListener(new MaxAdListener()
                {
                    @Override
                    public void onAdLoaded(MaxAd ad)
                    {
                        instAdAvaliable = true;
                        if(preloadListener != null)
                            preloadListener.onPreloadSuccess(ADSRV_MARK);
                        // Only this success resets the shared retry budget; a rewarded success
                        // leaves it as it is.
                        mReloadTimes = 3;
                    }

                    @Override
                    public void onAdLoadFailed(String adUnitId, MaxError error)
                    {
                        GLog.Log("Interstitial load failed: " + error.getMessage());
                        instAdAvaliable = false;
                        if(preloadListener != null)
                            preloadListener.onPreloadFailed(ADSRV_MARK, error.getMessage());
                        mReloadTimes--;
                        // The retry can fail again and re-enter this callback, so the chain ends
                        // once the shared budget reaches zero or the ID is empty.
                        if(mReloadTimes > 0 && !TextUtils.isEmpty(loadedInterstitialId))
                            interstitialAd.loadAd();
                    }

                    @Override
                    public void onAdDisplayed(MaxAd ad)
                    {
                        if (videoListener != null) videoListener.onShowSuccess(ADSRV_MARK);
                    }

                    @Override
                    public void onAdHidden(MaxAd ad)
                    {
                        GLog.Log("onInterstitialClose");
                        instAdAvaliable = false;
                        if (videoListener != null) videoListener.onADClose(ADSRV_MARK);
                        // Loading again right after a close prepares the next interstitial, and
                        // instAdAvaliable stays false until that load reaches onAdLoaded.
                        if (!TextUtils.isEmpty(loadedInterstitialId)) interstitialAd.loadAd();
                    }

                    @Override
                    public void onAdClicked(MaxAd ad)
                    {
                        if (videoListener != null) videoListener.onADClick(ADSRV_MARK);
                    }

                    @Override
                    public void onAdDisplayFailed(MaxAd ad, MaxError error)
                    {
                        instAdAvaliable = false;
                        if (videoListener != null) videoListener.onShowFailed(ADSRV_MARK, error.getMessage());
                        if (!TextUtils.isEmpty(loadedInterstitialId)) interstitialAd.loadAd();
                    }
                });
                
                interstitialAd.loadAd();
            }
        }, 1500);
    }

    /**
     * After a 500 ms delay, reloads the existing banner view for the same ID, or builds a new
     * MaxAdView at full width and wrapped height, adds it directly to the activity's content view
     * and loads it. currentActivity must already be set by initComponents by the time this runs,
     * since the new view is added to it.
     */
    private void loadBanner(final String codeId)
    {
        adHandler.postDelayed(() -> {
            if(bannerAdView != null && loadedBannerId != null && loadedBannerId.equals(codeId))
            {
                bannerAdView.loadAd();
            }
            else
            {
                loadedBannerId = codeId;
                bannerAdView = new MaxAdView(codeId);
                bannerAdView.setRevenueListener(this::logAdRevenue);
                
                bannerAdView.setListener(new MaxAdViewAdListener()
                {
                    @Override
                    public void onAdLoaded(MaxAd ad)
                    {
                        // Load results reach only the banner listener; banner loads never call the
                        // preload listener.
                        if(bannerlistener!=null)bannerlistener.onBannerLoaded(ADSRV_MARK);
                    }

                    @Override
                    public void onAdLoadFailed(String adUnitId, MaxError error)
                    {
                        GLog.Log("Banner load failed: " + error.getMessage());
                        if(bannerlistener!=null)bannerlistener.onBannerError(error.getMessage());
                    }

                    @Override
                    public void onAdDisplayed(MaxAd ad)
                    {
                        if (bannerlistener != null) bannerlistener.onBannerShow(ADSRV_MARK);
                        // isBannerShown is also set by showBanner and cleared by onAdHidden below.
                        isBannerShown = true;
                    }

                    @Override
                    public void onAdHidden(MaxAd ad)
                    {
                        isBannerShown = false;
                        if (bannerlistener != null) bannerlistener.onBannerClose(ADSRV_MARK);
                    }

                    @Override
                    public void onAdClicked(MaxAd ad) {}

                    @Override
                    public void onAdExpanded(MaxAd ad) {}

                    @Override
                    public void onAdCollapsed(MaxAd ad) {}

                    @Override
                    public void onAdDisplayFailed(MaxAd ad, MaxError error) {}
                });

                bannerAdView.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                currentActivity.addContentView(bannerAdView, bannerAdView.getLayoutParams());
                
                bannerAdView.loadAd();
            }
        }, 500);
    }

    /**
     * After a 3500 ms delay, reuses or builds the rewarded ad the same way loadInterstitial does,
     * except that the object comes from MaxRewardedAd.getInstance instead of a constructor.
     */
    private void loadVideo(final String codeId)
    {
        adHandler.postDelayed(() -> {
            if (rewardedAd != null && loadedRewardedId != null && loadedRewardedId.equals(codeId))
            {
                rewardedAd.loadAd();
            }
            else
            {
                loadedRewardedId = codeId;
                rewardedAd = MaxRewardedAd.getInstance(codeId);
                rewardedAd.setRevenueListener(this::logAdRevenue);
                
                rewardedAd.setListener(new MaxRewardedAdListener()
                {
                    @Override
                    public void onUserRewarded(MaxAd ad, MaxReward reward)
                    {
                        // The reward is passed on as the label and the amount joined by a colon;
                        // for example, a reward labeled coins with amount 5 yields "coins:5".
                        if (rewardListener != null) rewardListener.onADRewardSuccess(reward.getLabel() + ":" + reward.getAmount());
                    }

                    @Override
                    public void onAdLoaded(MaxAd ad)
                    {
                        // Unlike the interstitial success handler, this one leaves mReloadTimes as
                        // it is, so interstitial and rewarded failures keep drawing from whatever
                        // is left.
                        videoAdAvaliable = true;
                        if(preloadListener != null)
                            preloadListener.onPreloadSuccess(ADSRV_MARK);
                    }

                    @Override
                    public void onAdLoadFailed(String adUnitId, MaxError error)
                    {
                        GLog.Log("Rewarded video load failed: " + error.getMessage());
                        videoAdAvaliable = false;
                        if(preloadListener != null)
                            preloadListener.onPreloadFailed(ADSRV_MARK, error.getMessage());
                        mReloadTimes--;
                        // Spends from the same budget as interstitial failures, so earlier
                        // interstitial failures can leave a rewarded failure with no retry.
                        if(mReloadTimes > 0 && !TextUtils.isEmpty(loadedRewardedId))
                            rewardedAd.loadAd();
                    }

                    @Override
                    public void onAdDisplayed(MaxAd ad)
                    {
                        GLog.Log("onRewardVideoDisplayed");
                        if (videoListener != null) videoListener.onShowSuccess(ADSRV_MARK);
                    }

                    @Override
                    public void onAdHidden(MaxAd ad)
                    {
                        videoAdAvaliable = false;
                        GLog.Log("onRewardVideoClose");
                        if (videoListener != null) videoListener.onADClose(ADSRV_MARK);
                        // Loading again after a close prepares the next rewarded ad, and
                        // videoAdAvaliable stays false until that load succeeds.
                        if (!TextUtils.isEmpty(loadedRewardedId)) rewardedAd.loadAd();
                    }

                    @Override
                    public void onAdClicked(MaxAd ad)
                    {
                        if (videoListener != null) videoListener.onADClick(ADSRV_MARK);
                    }

                    @Override
                    public void onAdDisplayFailed(MaxAd ad, MaxError error)
                    {
                        GLog.Log("onRewardVideoShowFailed: " + error.getMessage());
                        // A display failure also clears the flag and reloads, so isVideoAdAvaliable
                        // reports false until that load ends.
                        videoAdAvaliable = false;
                        if (videoListener != null) videoListener.onShowFailed(ADSRV_MARK, error.getMessage());
                        if (!TextUtils.isEmpty(loadedRewardedId)) rewardedAd.loadAd();
                    }
                });
                
                rewardedAd.loadAd();
            }
        }, 3500);
    }

    @Override
    public void onActivityResume(Activity activity) {}

    @Override
    public void onActivityDestroy(Activity activity) {}

    @Override
    public void onActivityPause(Activity activity) {}

    @Override
    public void onActivityStart(Activity activity) {}

    @Override
    public void onActivityStop(Activity activity) {}
    
    /**
     * Calls loadAd right away, not through the handler, and only on ad objects that an earlier
     * preloadAd already built; a configured ID with no object yet loads nothing. Banners are not
     * reloaded here.
     */
    @Override
    public void reloadAd(Activity activity)
    {
        try
        {
            final String instcodeId = getInstSceneID(getPluginName());
            final String videoCodeId = getVideoSceneID(getPluginName());
            if(!TextUtils.isEmpty(instcodeId))
            {
                if(interstitialAd != null)
                    interstitialAd.loadAd();
            }
            if(!TextUtils.isEmpty(videoCodeId))
            {
                if(rewardedAd != null)
                    rewardedAd.loadAd();
            }
        }
        catch (Exception e)
        {
            if(preloadListener != null)
                preloadListener.onPreloadFailed(ADSRV_MARK, e.getMessage());
        }
    }

    @Override
    public void reloadBanner(Activity activity) {}

    /**
     * Matches the exact strings banner, inst and video. Banner uses its own if, so after a banner
     * request the inst and video checks still run and match nothing. A null AdType or any other
     * exception is caught here and ignored, so no failure callback comes from this method.
     */
    @Override
    public void showAd(Activity activity, String AdType)
    {
        try
        {
            if(AdType.equals("banner"))
                showBanner(activity);
            if(AdType.equals("inst"))
                showInstAd(activity);
            else if(AdType.equals("video"))
                showVideoAd(activity);
        }
        catch (Exception ignored) {}
    }

    /**
     * Only makes an already-added view visible and does nothing before a banner has been built. It
     * does not post to the UI thread, so callers must already be on it.
     */
    @Override
    public void showBanner(Activity activity) {
        if(bannerAdView != null)
        {
            bannerAdView.setVisibility(android.view.View.VISIBLE);
            isBannerShown = true;
        }
    }

    @Override
    public void hideBanner(Activity activity) {
        if(bannerAdView != null)
        {
            bannerAdView.setVisibility(android.view.View.GONE);
        }
    }

    /**
     * Runs on the UI thread. isReady is the real readiness check here, since instAdAvaliable is
     * not consulted, and a missing or not-ready ad reports onShowFailed to the show listener
     * instead of throwing.
     */
    @Override
    public void showInstAd(Activity activity) {
        activity.runOnUiThread(() -> {
            if(interstitialAd != null && interstitialAd.isReady())
                interstitialAd.showAd(activity);
            else
            {
                if (videoListener != null)
                    videoListener.onShowFailed(ADSRV_MARK, "applovin interstitial ad not ready");
            }
        });
    }

    /**
     * Same flow as showInstAd for the rewarded ad; the reward itself arrives later through
     * onUserRewarded.
     */
    @Override
    public void showVideoAd(Activity activity) {
        activity.runOnUiThread(() -> {
            if(rewardedAd != null && rewardedAd.isReady())
                rewardedAd.showAd(activity);
            else if (videoListener != null)
                videoListener.onShowFailed(ADSRV_MARK, "applovin reward video ad not ready");
        });
    }

    @Override
    public void setBannerListener(IGameworksADBannerListener listener) {
        bannerlistener = listener;
    }

    @Override
    public void setAdListener(IGameworksADShowListener listener) {
        videoListener = listener;
    }

    @Override
    public void setAdRewardListener(IGameworksADRewardListener listener) {
        rewardListener = listener;
    }

    @Override
    public void setBannerLayoutGravity(int position) {}
    
    /**
     * Returns 10 for any keyword; the argument is not read.
     */
    @Override
    public int getPriority(String byKeyWord) {
        return 10;
    }

    @Override
    public void setAdEventTrackListener(IGameworksAdEventTrackListener listener)
    {
        // AppLovin暂不需要事件追踪监听，此方法为空实现
    }
}
