/*
 * Adapts the Dirichlet ad SDK to the host's ad template so that it serves reward video,
 * interstitial and banner ads. initComponents parses a "mediaId,mediaName,mediaKey" string, builds
 * a config with a privacy controller and starts the SDK's asynchronous init; on success it creates
 * the ad loader and, if preloadAd was already called, runs that preload again. preloadAd and
 * reloadAd start a load for each ad type that has a scene id. Each loader retries a failed load
 * three times, reports the failure, and then schedules a reload 30 seconds later on the activity's
 * decor view. Loaded ads are kept in fields that the show and availability methods check, and
 * their SDK callbacks are passed on to the show, reward and banner listeners the host sets.
 * onActivityDestroy destroys every ad and drops the container and loader.
 */
package com.brineria.gameworks_adsdk.gwadsdk_dirichlet;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.brineria.gameworks_adsdk.gwadsdkcore.BaseGameworksAdTemplate;
import com.brineria.gameworks_adsdk.gwadsdkcore.GWADBannerManager;
import com.brineria.gameworks_adsdk.gwadsdkcore.GWADBox;
import com.brineria.gameworks_adsdk.gwadsdkcore.IGameworksADBannerListener;
import com.brineria.gameworks_adsdk.gwadsdkcore.IGameworksADPreloadListener;
import com.brineria.gameworks_adsdk.gwadsdkcore.IGameworksADRewardListener;
import com.brineria.gameworks_adsdk.gwadsdkcore.IGameworksADShowListener;
import com.brineria.gameworks_adsdk.gwadsdkcore.IGameworksADTemplate;
import com.brineria.gameworks_adsdk.gwadsdkcore.IGameworksAdEventTrackListener;
import com.brineria.gameworks_adsdk.utils.GLog;
import com.tapsdk.tapad.group.DirichletAdConfig;
import com.tapsdk.tapad.group.DirichletAdCustomController;
import com.tapsdk.tapad.group.DirichletAdManager;
import com.tapsdk.tapad.group.DirichletAdNative;
import com.tapsdk.tapad.group.DirichletAdRequest;
import com.tapsdk.tapad.group.DirichletSdk;
import com.tapsdk.tapad.group.ads.DirichletBannerAd;
import com.tapsdk.tapad.group.ads.DirichletInterstitialAd;
import com.tapsdk.tapad.group.ads.DirichletRewardVideoAd;

import java.util.Map;

/**
 * Adapter plugin for Tap Ad Group (Dirichlet) SDK
 * Supports: Reward Video, Interstitial (Inst), Banner ads
 *
 * appid format: "mediaId,mediaName,mediaKey"
 * Scene IDs are numeric ad space ids.
 */
public class GWADSDK_dirichlet extends BaseGameworksAdTemplate implements IGameworksADTemplate {

    private static final String TAG = "GWADSDK_dirichlet";
    /**
     * Returned by getVersionCode.
     */
    public static final String ADSRV_VERSION = "4.2.7.3";
    /**
     * Returned by getPluginName, so it is the key for every getAppid and scene id lookup and the
     * name passed to every listener callback.
     */
    public static final String ADSRV_MARK = "dirichlet";
    // Max retry count for ad loading
    private static final int MAX_RETRY_COUNT = 3;

    /**
     * Set only by initComponents. The reward and interstitial loaders use it to recreate the
     * loader, and every delayed reload uses it to reach the decor view; while it is null, those
     * delayed reloads are not scheduled.
     */
    private Activity currentActivity;
    /**
     * Created lazily by setupBannerView and attached to the activity root; later loads empty it
     * and reuse it. It is nulled on destroy so that the next activity gets a fresh container.
     */
    private FrameLayout mBannerContainer;
    /**
     * Set on init success and recreated on demand by the loaders and by start and resume after
     * onActivityDestroy clears it.
     */
    private DirichletAdNative adNative;
    /**
     * Holds the most recently loaded ad of each type. The show and availability checks require it
     * to be non-null and isValid().
     */
    private DirichletRewardVideoAd rewardVideoAd;
    private DirichletInterstitialAd interstitialAd;
    private DirichletBannerAd bannerAd;
    /**
     * Stored by preloadAd even before the SDK is ready, so that onInitSuccess can replay the
     * preload and onInitFail can report failure. Reward and interstitial load failures after
     * retries are reported here, and every successful load of any type reports success here.
     */
    private IGameworksADPreloadListener preloadListener;
    /**
     * Receives show, click, close and show-failure events for both reward video and interstitial
     * ads.
     */
    private IGameworksADShowListener videoListener;
    private IGameworksADRewardListener rewardListener;
    private IGameworksADBannerListener bannerListener;
    /**
     * Read only when initComponents builds the SDK config, so enableTestMode changes SDK debug
     * output only if it is called before initComponents.
     */
    private boolean isTestMode = false;
    /**
     * Becomes true only in onInitSuccess. preloadAd and reloadAd do nothing until then.
     */
    private boolean isInitialized = false;
    /**
     * Counts consecutive retries for one ad type in the current failure cycle. It is zeroed by
     * preloadAd and reloadAd, and when the limit is reached.
     */
    private int rewardVideoRetryCount = 0;
    private int interstitialRetryCount = 0;
    private int bannerRetryCount = 0;

    /**
     * Steps run in this order: store the activity, read the appid, ask the SDK for permissions,
     * build the privacy controller, parse the appid, then start the asynchronous init. If the
     * appid has fewer than three comma parts, or its first part is not a long, the method returns
     * before init, isInitialized stays false, and no listener is told.
     */
    @Override
    public void initComponents(final Activity activity) {
        currentActivity = activity;

        String appId = getAppid(getPluginName());
        GLog.Log(String.format("%s::initComponents: Init Dirichlet SDK, appId=%s",
                TAG, appId));

        // Request permissions
        DirichletAdManager.get().requestPermissionIfNecessary(activity);

        // Set custom controller for privacy compliance
        DirichletAdCustomController customController = new DirichletAdCustomController() {
            @Override
            public boolean isCanUseLocation() {
                return false;
            }

            @Override
            public String getDevOaid() {
                // OAID is passed on only when GWADBox reports support; otherwise an empty string
                // is returned.
                return GWADBox.supportOAID() ? GWADBox.getOAID() : "";
            }

            @Override
            public boolean isCanUseWriteExternal() {
                return false;
            }

            @Override
            public boolean alist() {
                return false;
            }

            @Override
            public boolean isCanUseAndroidId() {
                return false;
            }

            @Override
            public boolean isCanUsePhoneState() {
                return false;
            }

            @Override
            public boolean isCanUseWifiState() {
                return true;
            }
        };

        // Parts beyond the third are ignored. For example, "123, Demo ,Key,x" gives mediaId 123,
        // mediaName "Demo" and mediaKey "Key" after trimming.
        String[] arr = appId.split(",");
        if(arr.length<3) {
            GLog.Log(TAG + "::initComponents: Invalid appId format, expected 'mediaId,mediaName,mediaKey'");
            return;
        }
        long mediaId = 0;
        try {
            // Surrounding spaces are allowed because of trim(). A part such as "abc" throws
            // NumberFormatException, which is logged, and init is skipped.
            mediaId = Long.parseLong(arr[0].trim());
        } catch (NumberFormatException e) {
            GLog.Log(TAG + "::initComponents: Invalid mediaId: " + arr[0]);
            return;
        }
        String mediaName = arr[1].trim();
        String mediaKey = arr[2].trim();
        // enableDebug takes the value isTestMode has at this moment.
        DirichletAdConfig config = new DirichletAdConfig.Builder()
                .withMediaId(mediaId)
                .withMediaName(mediaName)
                .withMediaKey(mediaKey)
                .enableDebug(isTestMode)
                .withCustomController(customController)
                .build();

        // Init receives the application context, while createAdNative receives the activity. The
        // result arrives later through the listener.
        DirichletSdk.init(activity.getApplicationContext(), config,
                new DirichletSdk.InitListener() {
                    @Override
                    public void onInitSuccess() {
                        GLog.Log(TAG + "::Dirichlet SDK initialized successfully");
                        // Both the flag and the loader must be set before preloadAd runs, because
                        // preloadAd returns early unless both are ready.
                        isInitialized = true;
                        adNative = DirichletAdManager.get().createAdNative(activity);
                        // preloadListener is non-null here only if the host has called preloadAd.
                        // A call made before init finished returned early, so this replays it with
                        // the activity captured by initComponents.
                        if (preloadListener != null) {
                            preloadAd(activity, preloadListener);
                        }
                    }

                    @Override
                    public void onInitFail(int code, String msg) {
                        GLog.Log(TAG + "::Dirichlet SDK init failed: code=" + code + ", msg=" + msg);
                        // Init is not retried after a failure; isInitialized stays false, so later
                        // preloadAd and reloadAd calls stay inert.
                        if (preloadListener != null) {
                            preloadListener.onPreloadFailed(getPluginName(), msg);
                        }
                    }
                });
    }

    @Override
    public String getPluginName() {
        return ADSRV_MARK;
    }
    @Override
    public String getVersionCode() {
        return ADSRV_VERSION;
    }

    // Whether an interstitial ad is loaded and valid
    @Override
    public boolean isInstAdAvaliable() {
        return interstitialAd != null && interstitialAd.isValid();
    }

    // Whether a reward video ad is loaded and valid
    @Override
    public boolean isVideoAdAvaliable() {
        return rewardVideoAd != null && rewardVideoAd.isValid();
    }

    // Whether a banner scene is configured
    @Override
    public boolean isBannerAdAvaliable() {
        // Checks only that a banner scene id is configured, not that a banner has loaded;
        // showBanner starts a load when none is ready.
        return !TextUtils.isEmpty(getBannerSceneID(getPluginName()));
    }


    // Enable test mode
    @Override
    public void enableTestMode() {
        isTestMode = true;
    }

    // Preload all ad types
    @Override
    public void preloadAd(Activity activity, final IGameworksADPreloadListener listener) {
        // The listener is stored and the counters reset before the init check, so an early call is
        // replayed from onInitSuccess with fresh counters.
        this.preloadListener = listener;
        rewardVideoRetryCount = 0;
        interstitialRetryCount = 0;
        bannerRetryCount = 0;
        if (!isInitialized || adNative == null) {
            GLog.Log(TAG + "::preloadAd: SDK not initialized yet");
            return;
        }

        // buildRequest's Long.parseLong can throw inside this try. For example, if the inst scene
        // id is "abc", the reward video load has already started, the banner is never loaded, and
        // onPreloadFailed receives the exception message.
        try {
            String videoSceneId = getVideoSceneID(getPluginName());
            String instSceneId = getInstSceneID(getPluginName());
            String bannerSceneId = getBannerSceneID(getPluginName());

            // Each type loads independently and reports onPreloadSuccess for each ad that loads,
            // so one preloadAd call can produce several success callbacks.
            if (!TextUtils.isEmpty(videoSceneId))
                loadRewardVideo(videoSceneId);
            if (!TextUtils.isEmpty(instSceneId))
                loadInterstitial(instSceneId);
            if (!TextUtils.isEmpty(bannerSceneId))
                loadBanner(activity, bannerSceneId);
        } catch (Exception ex) {
            GLog.Log(TAG + "::preloadAd error: " + ex.getMessage());
            if (preloadListener != null) {
                preloadListener.onPreloadFailed(getPluginName(), ex.getMessage());
            }
        }
    }

    /**
     * Generate ad request parameters
     * The scene ID is parsed as a numeric ad space id; non-positive ids yield null
     */
    private DirichletAdRequest buildRequest(String sceneIDWithPriority) {
        // parseLong rejects empty text, surrounding spaces and non-digits by throwing, and callers
        // do not catch it. For example, "1001" gives space id 1001, while "0" or "-7" gives null,
        // which each loader treats as a silent skip.
        long spaceId = Long.parseLong(sceneIDWithPriority);
        if (spaceId <= 0) {
            return null;
        }

        return new DirichletAdRequest.Builder()
                .withSpaceId(spaceId)
                .build();
    }

    /**
     * Load reward video ad from native with retry mechanism
     * If retry count exceeds MAX_RETRY_COUNT (3 times),
     * callback to preloadListener.onPreloadFailed, then reset count
     * after 30s delay and continue reading sceneid for loading.
     * Can also be called externally (e.g., reloadAd)
     */
    private void loadRewardVideo(String sceneIDWithPriority) {
        // A null request ends the load with no callback to any listener.
        DirichletAdRequest params = buildRequest(sceneIDWithPriority);
        if (params == null) return;

        // Recreates the loader with the stored activity when onActivityDestroy has cleared it.
        if (adNative == null) {
            adNative = DirichletAdManager.get().createAdNative(currentActivity);
        }

        adNative.loadRewardVideoAd(params, new DirichletAdNative.RewardVideoAdListener() {
            @Override
            public void onRewardVideoAdLoad(DirichletRewardVideoAd ad) {
                GLog.Log(TAG + "::reward video ad loaded");
                // The new ad replaces the field, and its interaction listener is attached before
                // any show, so every event reaches the host listeners.
                rewardVideoAd = ad;
                rewardVideoAd.setRewardAdInteractionListener(
                        new DirichletRewardVideoAd.RewardAdInteractionListener() {
                            @Override
                            public void onAdShow() {
                                GLog.Log(TAG + "::reward video ad shown");
                                if (videoListener != null) {
                                    videoListener.onShowSuccess(getPluginName());
                                }
                            }

                            @Override
                            public void onAdClose() {
                                GLog.Log(TAG + "::reward video ad closed");
                                // ADClose is reported from onRewardVerify; reload after close
                                String sceneId = getVideoSceneID(getPluginName());
                                if (!TextUtils.isEmpty(sceneId))
                                    loadRewardVideo(sceneId);
                            }

                            @Override
                            public void onRewardVerify(boolean rewardVerify, int rewardAmount,
                                                       String rewardName, int code, String msg) {
                                GLog.Log(TAG + "::reward verify: " + rewardVerify +
                                        ", amount=" + rewardAmount + ", name=" + rewardName);
                                if (rewardVerify && rewardListener != null) {
                                    rewardListener.onADRewardSuccess(rewardName + ":" + rewardAmount);
                                }
                                if (videoListener != null) {
                                    videoListener.onADClose(getPluginName());
                                }
                            }

                            @Override
                            public void onAdClick() {
                                GLog.Log(TAG + "::reward video ad clicked");
                                if (videoListener != null) {
                                    videoListener.onADClick(getPluginName());
                                }
                            }
                        });
                // Notify preload success on successful load
                if (preloadListener != null) {
                    preloadListener.onPreloadSuccess(getPluginName());
                }
            }

            @Override
            public void onError(int code, String message) {
                GLog.Log(TAG + "::reward video ad load failed: code=" + code + ", msg=" + message);
                // Retries start immediately with the same scene id. Trace: counts 0, 1 and 2 each
                // lead to a retry, and the fourth consecutive failure, at count 3, is reported.
                // That makes four attempts per cycle.
                if (rewardVideoRetryCount < MAX_RETRY_COUNT) {
                    rewardVideoRetryCount++;
                    GLog.Log(TAG + "::retry reward video load (" + rewardVideoRetryCount + "/" + MAX_RETRY_COUNT + ")");
                    loadRewardVideo(sceneIDWithPriority);
                    return;
                }
                // Retry limit reached, notify failure and reset count
                if (preloadListener != null) {
                    preloadListener.onPreloadFailed(getPluginName(), message);
                }
                // Zeroed before the delayed reload, so the next cycle again gets three retries.
                rewardVideoRetryCount = 0;
                // Do not update listeners; delay 30s then re-fetch sceneid for loading
                if(currentActivity!=null){
                    // View.postDelayed runs the reload on the main thread after 30000 ms. The
                    // scene id is read again at that time, and an empty id stops further reloads.
                    View rootView = currentActivity.getWindow().getDecorView();
                    rootView.postDelayed(() -> {
                        String sceneId = getVideoSceneID(getPluginName());
                        if (!TextUtils.isEmpty(sceneId)) {
                            GLog.Log(TAG + "::delayed reload reward video");
                            loadRewardVideo(sceneId);
                        }
                    }, 30000);
                }
            }
        });
    }

    /**
     * Load interstitial ad from native with retry mechanism
     * If retry count exceeds MAX_RETRY_COUNT (3 times),
     * callback to preloadListener.onPreloadFailed, then reset count
     * after 30s delay and continue reading sceneid for loading.
     * Can also be called externally (e.g., reloadAd)
     */
    private void loadInterstitial(String sceneIDWithPriority) {
        // Follows the same load, retry and delayed-reload flow as loadRewardVideo. The difference
        // is that closing the ad clears the field and reports onADClose directly.
        DirichletAdRequest params = buildRequest(sceneIDWithPriority);
        if (params == null) return;

        if (adNative == null) {
            adNative = DirichletAdManager.get().createAdNative(currentActivity);
        }

        adNative.loadInterstitialAd(params, new DirichletAdNative.InterstitialAdListener() {
            @Override
            public void onInterstitialAdLoad(DirichletInterstitialAd ad) {
                GLog.Log(TAG + "::interstitial ad loaded");
                interstitialAd = ad;
                interstitialAd.setInteractionListener(
                        new DirichletInterstitialAd.InterstitialAdInteractionListener() {
                            @Override
                            public void onAdShow() {
                                GLog.Log(TAG + "::interstitial ad shown");
                                if (videoListener != null) {
                                    videoListener.onShowSuccess(getPluginName());
                                }
                            }

                            @Override
                            public void onAdClose() {
                                GLog.Log(TAG + "::interstitial ad closed");
                                // Cleared before the host is notified, so isInstAdAvaliable
                                // returns false during close handling and until the next ad loads.
                                interstitialAd = null;
                                if (videoListener != null) {
                                    videoListener.onADClose(getPluginName());
                                }
                                // Preload next interstitial ad
                                String sceneId = getInstSceneID(getPluginName());
                                if (!TextUtils.isEmpty(sceneId))
                                    loadInterstitial(sceneId);
                            }

                            @Override
                            public void onAdClick() {
                                GLog.Log(TAG + "::interstitial ad clicked");
                                if (videoListener != null) {
                                    videoListener.onADClick(getPluginName());
                                }
                            }
                        });
                // Notify preload success on successful load
                if (preloadListener != null) {
                    preloadListener.onPreloadSuccess(getPluginName());
                }
            }

            @Override
            public void onError(int code, String message) {
                GLog.Log(TAG + "::interstitial ad load failed: code=" + code + ", msg=" + message);
                if (interstitialRetryCount < MAX_RETRY_COUNT) {
                    interstitialRetryCount++;
                    GLog.Log(TAG + "::retry interstitial load (" + interstitialRetryCount + "/" + MAX_RETRY_COUNT + ")");
                    loadInterstitial(sceneIDWithPriority);
                    return;
                }
                // Retry limit reached, notify failure and reset count
                if (preloadListener != null) {
                    preloadListener.onPreloadFailed(getPluginName(), message);
                }
                interstitialRetryCount = 0;
                // Do not update listeners; delay 30s then re-fetch sceneid for loading
                if(currentActivity!=null){
                    View rootView = currentActivity.getWindow().getDecorView();
                    rootView.postDelayed(() -> {
                        String sceneId = getInstSceneID(getPluginName());
                        if (!TextUtils.isEmpty(sceneId)) {
                            GLog.Log(TAG + "::delayed reload interstitial");
                            loadInterstitial(sceneId);
                        }
                    }, 30000);
                }
            }
        });
    }

    /**
     * Load banner ad from native with retry mechanism
     * If retry count exceeds MAX_RETRY_COUNT (3 times),
     * callback to bannerListener.onBannerError, then reset count
     * after 30s delay and continue reading sceneid for loading.
     * Can also be called externally (e.g., showBanner, reloadBanner)
     */
    private void loadBanner(final Activity activity, String sceneIDWithPriority) {
        // Uses the passed activity for the loader and the banner view. A failure after retries
        // goes to bannerListener.onBannerError instead of preloadListener, but a success still
        // reports onPreloadSuccess.
        DirichletAdRequest params = buildRequest(sceneIDWithPriority);
        if (params == null) return;

        if (adNative == null) {
            adNative = DirichletAdManager.get().createAdNative(activity);
        }

        adNative.loadBannerAd(params, new DirichletAdNative.BannerAdListener() {
            @Override
            public void onBannerAdLoad(DirichletBannerAd ad) {
                GLog.Log(TAG + "::banner ad loaded");
                bannerAd = ad;
                bannerAd.setBannerInteractionListener(
                        new DirichletBannerAd.BannerInteractionListener() {
                            @Override
                            public void onAdShow() {
                                GLog.Log(TAG + "::banner ad shown");
                                if (bannerListener != null) {
                                    bannerListener.onBannerShow(getPluginName());
                                }
                            }

                            @Override
                            public void onAdClose() {
                                GLog.Log(TAG + "::banner ad closed");
                                if (bannerListener != null) {
                                    bannerListener.onBannerClose(getPluginName());
                                }
                            }

                            @Override
                            public void onAdClick() {
                                // Banner clicks are only logged and are not forwarded to any
                                // listener.
                                GLog.Log(TAG + "::banner ad clicked");
                            }
                        });

                // Create banner view
                activity.runOnUiThread(() -> setupBannerView(activity));
                // Notify preload success on successful load
                if (preloadListener != null) {
                    preloadListener.onPreloadSuccess(getPluginName());
                }
            }

            @Override
            public void onError(int code, String message) {
                GLog.Log(TAG + "::banner ad load failed: code=" + code + ", msg=" + message);
                if (bannerRetryCount < MAX_RETRY_COUNT) {
                    bannerRetryCount++;
                    GLog.Log(TAG + "::retry banner load (" + bannerRetryCount + "/" + MAX_RETRY_COUNT + ")");
                    loadBanner(activity, sceneIDWithPriority);
                    return;
                }
                // Retry limit reached, notify failure and reset count
                if (bannerListener != null) {
                    bannerListener.onBannerError(message);
                }
                bannerRetryCount = 0;
                // Do not update listeners; delay 30s then re-fetch sceneid for loading
                if(currentActivity!=null){
                    View rootView = currentActivity.getWindow().getDecorView();
                    rootView.postDelayed(() -> {
                        String sceneId = getBannerSceneID(getPluginName());
                        if (!TextUtils.isEmpty(sceneId)) {
                            GLog.Log(TAG + "::delayed reload banner");
                            // The delayed reload uses the stored activity, not the one passed to
                            // the original call.
                            loadBanner(currentActivity, sceneId);
                        }
                    }, 30000);
                }
            }
        });
    }

    /**
     * Places the loaded banner view in the container and leaves the container hidden; showBanner
     * makes it visible. The first call creates a container the full screen width wide with wrapped
     * height and attaches it to the root. Later calls remove the old child and reuse the
     * container, so each new load hides the banner until showBanner runs again.
     */
    private void setupBannerView(Activity activity) {
        if (bannerAd == null || !bannerAd.isValid()) return;

        View bannerView = bannerAd.getBannerView();
        if (bannerView == null) return;

        if(mBannerContainer!=null){
            mBannerContainer.removeAllViews();
        }
        else {
            mBannerContainer = new FrameLayout(activity);
            // Width in pixels, for example 1080 on a 1080-pixel-wide screen.
            int width = activity.getResources().getDisplayMetrics().widthPixels;
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    width, FrameLayout.LayoutParams.WRAP_CONTENT);
            GWADBannerManager.GetInstance().addViewToRoot(activity, mBannerContainer, layoutParams);
        }
        mBannerContainer.addView(bannerView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT)
        );
        mBannerContainer.setVisibility(View.GONE);
    }

    // Common ad reload interface
    @Override
    public void reloadAd(Activity activity) {
        try {
            if (!isInitialized) return;
            rewardVideoRetryCount = 0;
            interstitialRetryCount = 0;
            bannerRetryCount = 0;
            String videoSceneId = getVideoSceneID(getPluginName());
            String instSceneId = getInstSceneID(getPluginName());
            if (!TextUtils.isEmpty(videoSceneId)) loadRewardVideo(videoSceneId);
            if (!TextUtils.isEmpty(instSceneId)) loadInterstitial(instSceneId);
        } catch (Exception ex) {
            GLog.Log(TAG + "::reloadAd error: " + ex.getMessage());
        }
    }

    // Show an ad by type name
    @Override
    public void showAd(Activity activity, String adType) {
        // "banner" has no return, but it cannot also equal "inst" or "video", so only showBanner
        // runs. Unknown types do nothing, and a null adType throws NullPointerException, which is
        // caught and logged.
        try {
            if (adType.equals("banner")) {
                showBanner(activity);
            }
            if (adType.equals("inst")) {
                showInstAd(activity);
                return;
            }
            if (adType.equals("video")) {
                showVideoAd(activity);
                return;
            }
        } catch (Exception ex) {
            GLog.Log(TAG + "::showAd error: " + ex.getMessage());
        }
    }

    // Display banner ad, or load one if none is ready
    @Override
    public void showBanner(Activity activity) {
        // With no valid banner, this only starts a load. That load ends with the container hidden,
        // so showBanner must be called again to display it.
        if (bannerAd == null || !bannerAd.isValid()) {
            String sceneId = getBannerSceneID(getPluginName());
            if (!TextUtils.isEmpty(sceneId)) loadBanner(activity, sceneId);
            return;
        }
        if(mBannerContainer!=null){
            activity.runOnUiThread(()-> {
                mBannerContainer.setVisibility(View.VISIBLE);
                mBannerContainer.bringToFront();
                int width = activity.getResources().getDisplayMetrics().widthPixels;
                // Uses a 6.4:1 aspect ratio. For example, a width of 1080 gives 1080 / 6.4 =
                // 168.75, which is truncated to 168 pixels.
                int height = (int) (width / 6.4f);
                bannerAd.show(activity, width, height);
            });
        }
    }

    // Hide banner ad
    @Override
    public void hideBanner(Activity activity) {
        if(mBannerContainer!=null) {
            activity.runOnUiThread(()-> mBannerContainer.setVisibility(View.GONE));
        }
    }

    // Reload banner ad
    @Override
    public void reloadBanner(Activity activity) {
        // With no banner scene id configured, nothing is destroyed. Otherwise the old ad is
        // destroyed before the new load; setupBannerView removes its view once a replacement
        // loads.
        String sceneId = getBannerSceneID(getPluginName());
        if (TextUtils.isEmpty(sceneId)) return;
        if (bannerAd != null) {
            bannerAd.destroy();
            bannerAd = null;
        }
        loadBanner(activity, sceneId);
    }

    // Display interstitial ad
    @Override
    public void showInstAd(Activity activity) {
        // When no ad is ready, the failure is reported to videoListener and a load starts. The ad
        // appears only on a later showInstAd call.
        if (interstitialAd != null && interstitialAd.isValid()) {
            interstitialAd.show(activity);
        } else {
            if (videoListener != null) {
                videoListener.onShowFailed(getPluginName(), "dirichlet interstitial ad not ready");
            }
            String sceneId = getInstSceneID(getPluginName());
            if (!TextUtils.isEmpty(sceneId)) loadInterstitial(sceneId);
        }
    }

    // Display video ad
    @Override
    public void showVideoAd(Activity activity) {
        // Same flow as showInstAd, applied to the reward video ad.
        if (rewardVideoAd != null && rewardVideoAd.isValid()) {
            rewardVideoAd.showRewardVideoAd(activity);
        } else {
            if (videoListener != null) {
                videoListener.onShowFailed(getPluginName(), "dirichlet reward video ad not ready");
            }
            String sceneId = getVideoSceneID(getPluginName());
            if (!TextUtils.isEmpty(sceneId)) loadRewardVideo(sceneId);
        }
    }

    // Set banner callback listener
    @Override
    public void setBannerListener(IGameworksADBannerListener listener) {
        this.bannerListener = listener;
    }

    // Set ad callback listener (video, inst)
    @Override
    public void setAdListener(IGameworksADShowListener listener) {
        this.videoListener = listener;
    }

    // Set reward callback listener
    @Override
    public void setAdRewardListener(IGameworksADRewardListener listener) {
        this.rewardListener = listener;
    }

    @Override
    public void reportCustomEvent(String eventName, Map<String, String> params) {}

    @Override
    public void setAdEventTrackListener(IGameworksAdEventTrackListener listener) {}

    // Get adapter priority
    @Override
    public int getPriority(String scene) {
        // Returns 10 for every scene; the scene argument is ignored.
        return 10;
    }

    // Banner gravity is not used by this adapter
    @Override
    public void setBannerLayoutGravity(int layout) {}

    // Activity lifecycle
    @Override
    public void onActivityStart(Activity activity) {
        GLog.Log(TAG + "::onActivityStart");
        // Recreates the loader only after a successful init, covering the case where
        // onActivityDestroy cleared it.
        if (isInitialized && adNative == null) {
            adNative = DirichletAdManager.get().createAdNative(activity);
        }
    }

    @Override
    public void onActivityStop(Activity activity) {
        GLog.Log(TAG + "::onActivityStop");
    }

    @Override
    public void onActivityPause(Activity activity) {
        GLog.Log(TAG + "::onActivityPause");
    }

    @Override
    public void onActivityResume(Activity activity) {
        GLog.Log(TAG + "::onActivityResume");
        if (isInitialized && adNative == null) {
            adNative = DirichletAdManager.get().createAdNative(activity);
        }
    }

    @Override
    public void onActivityDestroy(Activity activity) {
        GLog.Log(TAG + "::onActivityDestroy");
        // Release ad resources
        if (rewardVideoAd != null) {
            rewardVideoAd.destroy();
            rewardVideoAd = null;
        }
        if (interstitialAd != null) {
            interstitialAd.destroy();
            interstitialAd = null;
        }
        if (bannerAd != null) {
            bannerAd.destroy();
            bannerAd = null;
        }
        // The next activity gets its own banner container and, at start, its own ad loader.
        mBannerContainer = null;
        adNative = null;
    }
}
