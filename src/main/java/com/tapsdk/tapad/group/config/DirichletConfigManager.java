/*
 * Holds the ad configuration for one media app as a process-wide singleton, and drives the
 * start-up of the ad network adapters. init builds the Tap network's MediaConfig from the caller's
 * DirichletAdConfig and the shared global settings, starts that adapter on a background thread
 * through reflection, and asks the server for the media config. Space configs come either from a
 * bundled asset or from requestSpaceConfig. Both post a protobuf request, and parseSpaceConfigs
 * turns the reply into one AdSpaceConfig and a list of AdCodeBitConfig per space, stored by
 * cacheAdSpaceConfig. Adapter start-up is tracked by two counters and a flag shared by init, the
 * adapter callbacks and checkInitComplete.
 */
package com.tapsdk.tapad.group.config;

import android.content.Context;
import android.text.TextUtils;

import com.tapsdk.tapad.AdRequestClient;
import com.tapsdk.tapad.AdapterInitCallback;
import com.tapsdk.tapad.ApiUrls;
import com.tapsdk.tapad.BidType;
import com.tapsdk.tapad.EventTracker;
import com.tapsdk.tapad.JsonFieldReader;
import com.tapsdk.tapad.JsonUtils;
import com.tapsdk.tapad.MediaGlobalSettings;
import com.tapsdk.tapad.NotificationParser;
import com.tapsdk.tapad.SdkManager2;
import com.tapsdk.tapad.SpaceConfigCallbackHandler;
import com.tapsdk.tapad.SpaceConfigCallbackHandler.SpaceConfigCallback;
import com.tapsdk.tapad.SpaceConfigLoadCallback;
import com.tapsdk.tapad.UrlBuilder;
import com.tapsdk.tapad.group.AdNetworkType;
import com.tapsdk.tapad.group.AdType;
import com.tapsdk.tapad.group.DirichletAdConfig;
import com.tapsdk.tapad.group.DirichletSdk;
import com.tapsdk.tapad.group.IAdIpc;
import com.tapsdk.tapad.group.entities.DirichletSdk.AdSpaceBitConfig;
import com.tapsdk.tapad.group.entities.DirichletSdk.AppObject;
import com.tapsdk.tapad.group.entities.DirichletSdk.DeviceObject;
import com.tapsdk.tapad.group.entities.DirichletSdk.SdkObject;
import com.tapsdk.tapad.group.entities.DirichletSdk.SpaceConfigRequest;
import com.tapsdk.tapad.group.entities.DirichletSdk.SpaceConfigResponse;
import com.tapsdk.tapad.group.entities.SdkCommon.AdnDevice;
import com.tapsdk.tapad.group.utils.DirichletADLogger;
import com.tapsdk.tapad.protobuf.GeneratedMessageLite;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The maps are concurrent, but every method that writes several of them together is synchronized
 * on this instance, so readers never see a space config without its ad-code list.
 */
public final class DirichletConfigManager {

    /**
     * Shared HTTP client whose httpClient, deviceInfo and appInfo are used to build and send
     * space-config requests; init also uses it for both media-config fetches.
     */
    public final AdRequestClient requestClient = new AdRequestClient();

    /**
     * Volatile so the double-checked locking in getInstance cannot hand another thread a reference
     * to a half-built instance.
     */
    public static volatile DirichletConfigManager instance;

    /**
     * Keyed by network type. parseSpaceConfigs skips every ad code whose network has no entry
     * here, so a network's ad codes are only kept once its MediaConfig has been stored.
     */
    public final ConcurrentHashMap<AdNetworkType, MediaConfig> mediaConfigs = new ConcurrentHashMap<>();
    /**
     * Keyed by space id. The stored contentDetectTime serves two purposes: it is sent as the
     * space's version in requestSpaceConfig, and cacheAdSpaceConfig compares it to decide whether
     * to replace the entry.
     */
    public final ConcurrentHashMap<Long, AdSpaceConfig> adSpaceConfigs = new ConcurrentHashMap<>();
    /**
     * Ad-code lists per space id; always replaced in the same step as the matching adSpaceConfigs
     * entry.
     */
    public final ConcurrentHashMap<Long, List<AdCodeBitConfig>> spaceAdCodeConfigs = new ConcurrentHashMap<>();


    /**
     * Package prefix of each network's adapter. The holder class name is this prefix plus ".Tap",
     * the network's getName() and "ManagerHolder". A network missing from the map counts as
     * finished but not successful during init, and is skipped by updateMediaGlobalSettings. It is
     * a plain HashMap, written only in the constructor and only read afterwards.
     */
    public final HashMap<AdNetworkType, String> adapterPackages = new HashMap<>();

    /**
     * The first check skips the lock once the instance exists. The second check, inside the lock,
     * stops two threads that both saw null from each creating an instance.
     */
    public static DirichletConfigManager getInstance() {
        if (instance == null) {
            synchronized (DirichletConfigManager.class) {
                if (instance == null) {
                    instance = new DirichletConfigManager();
                }
            }
        }
        return instance;
    }

    /**
     * Set by init. requestSpaceConfig reads its mMediaId, so requestSpaceConfig and
     * loadLocalSpaceConfig must only run after init.
     */
    public DirichletAdConfig adConfig;

    /**
     * Registers the adapter packages for the four supported networks.
     */
    public DirichletConfigManager() {
        adapterPackages.put(AdNetworkType.AD_TT, "com.tapsdk.tapad.lib_csjadapter");
        adapterPackages.put(AdNetworkType.AD_GDT, "com.tapsdk.tapad.lib_gdtadapter");
        adapterPackages.put(AdNetworkType.AD_TAP, "com.tapsdk.tapad.lib_tapadadapter");
        adapterPackages.put(AdNetworkType.AD_IQY, "com.tapsdk.tapad.lib_iqyadapter");
    }

    /**
     * Reads the bundled asset, finds the first media_config entry for this media id and requests
     * configs for its space ids. Any failure, such as a missing asset, invalid JSON or a
     * non-numeric id, is caught, and the whole load is silently abandoned.
     */
    public final void loadLocalSpaceConfig(Context context, DirichletAdConfig config) {
        try {
            InputStream is = context.getAssets().open("dirichlet_ad_sdk_config.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            String json = new String(buffer, StandardCharsets.UTF_8);
            JSONObject jsonObject = new JSONObject(json);
            JSONArray array = jsonObject.getJSONArray("media_config");
            for (int i = 0; i < array.length(); i++) {
                JSONObject mediaConfig = array.getJSONObject(i);
                // get returns the raw JSON value, so it matches only when media_id is stored as a
                // JSON string. For example, "123" matches mMediaId 123, but a number 123 decodes
                // to a non-String object and is never equal.
                if (!mediaConfig.get("media_id").equals(String.valueOf(config.mMediaId))) {
                    continue;
                }
                JSONArray spaceIds = mediaConfig.getJSONArray("space_id_list");
                ArrayList<Long> list = new ArrayList<>();
                for (int j = 0; j < spaceIds.length(); j++) {
                    // getString also converts numeric entries to text. Long.valueOf then throws on
                    // anything non-numeric, which ends the load through the outer catch.
                    list.add(Long.valueOf(spaceIds.getString(j)));
                }
                // The app id 0 goes into the request unchanged. The callback reports its outcome
                // as a tracked event together with the elapsed time.
                requestSpaceConfig(list, 0L, new SpaceConfigCallback() {
                    // Captured when the callback is created, just before the request is enqueued,
                    // so "delay" measures the time until the reply is handled.
                    public final long startTime = System.currentTimeMillis();
                    public final HashMap params = new HashMap();

                    {
                        // The initializer runs at construction, so the space id list is in the
                        // event parameters for both outcomes.
                        params.put("ad_space_id", list.toString());
                    }

                    @Override
                    public final void onSuccess(SpaceConfigResponse response) {
                        params.put("delay", System.currentTimeMillis() - startTime);
                        EventTracker.getInstance().track(13, params);
                        // The configs are parsed with loadtime 0 and AdType.UNKOWN, so every
                        // resulting AdCodeBitConfig carries requestAdType UNKOWN.
                        parseSpaceConfigs(response, 0L, AdType.UNKOWN);
                    }

                    @Override
                    public final void onFail(Exception e) {
                        // Failure is reported as event 14 with error code 3006 and the exception's
                        // message and stack trace; nothing else is retried or logged.
                        params.put("error_code", 3006);
                        params.put("error_msg", e.getMessage());
                        params.put("error_stack_trace", Arrays.toString(e.getStackTrace()));
                        params.put("delay", System.currentTimeMillis() - startTime);
                        EventTracker.getInstance().track(14, params);
                        e.getMessage();
                    }
                });
                // Stops after the first matching entry, so later entries with the same media id
                // are ignored.
                return;
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Stores the config, builds the Tap MediaConfig, starts its adapter asynchronously and fetches
     * the media config from the server. The listener is only called later, from checkInitComplete,
     * and never before this method returns.
     */
    public final void init(Context context, DirichletAdConfig adConfig, DirichletSdk.InitListener listener) {
        this.adConfig = adConfig;
        SdkManager2 sdkManager = SdkManager2.getInstance();
        MediaGlobalSettings mediaGlobalSettings;
        // Reads the global settings under the SdkManager2 instance lock, the same lock
        // requestSpaceConfig takes before serializing them.
        synchronized (sdkManager) {
            mediaGlobalSettings = sdkManager.mediaGlobalSettings;
        }
        String mediaId = String.valueOf(adConfig.mMediaId);
        String mediaName = adConfig.mMediaName;
        String mediaKey = adConfig.mMediaKey;
        String data = adConfig.data;
        boolean canUseLocation = adConfig.mCustomController.isCanUseLocation();
        boolean isDebug = adConfig.mIsDebug;
        String tapClientId = adConfig.mTapClientId;
        boolean canUsePhoneState = adConfig.mCustomController.isCanUsePhoneState();
        boolean canUseWifiState = adConfig.mCustomController.isCanUseWifiState();
        boolean canUseWriteExternal = adConfig.mCustomController.isCanUseWriteExternal();
        boolean canGetInstallList = adConfig.mCustomController.alist();
        boolean canUseAndroidId = adConfig.mCustomController.isCanUseAndroidId();
        boolean shakeEnabled = adConfig.shakeEnabled;
        // Apart from the values copied from adConfig, the fields get fixed values: channel 999,
        // direct-download network type 4, theme 0, and multi-process support off.
        MediaConfig mediaConfig = new MediaConfig();
        mediaConfig.mediaId = mediaId;
        mediaConfig.isCanUseRecordAudio = true;
        mediaConfig.directDownloadNetworkType = 4;
        mediaConfig.type = AdNetworkType.AD_TAP;
        mediaConfig.isCanUseWifiState = canUseWifiState;
        mediaConfig.theme = 0;
        mediaConfig.enableShake = shakeEnabled;
        mediaConfig.isDebug = isDebug;
        mediaConfig.isSupportMultiProcess = false;
        mediaConfig.isCanGetInstallList = canGetInstallList;
        mediaConfig.isCanUseAndroidId = canUseAndroidId;
        mediaConfig.isAllowShowNotify = true;
        mediaConfig.mediaName = mediaName;
        mediaConfig.mediaKey = mediaKey;
        mediaConfig.tapClientId = tapClientId;
        mediaConfig.baseData = data;
        mediaConfig.data = data;
        mediaConfig.isCanUsePhoneState = canUsePhoneState;
        mediaConfig.isCanUseWriteExternal = canUseWriteExternal;
        mediaConfig.isCanUseLocation = canUseLocation;
        mediaConfig.channel = 999L;
        mediaConfig.isPreLoad = true;
        mediaConfig.isSoate = true;
        mediaConfig.isSdkVersionNoLimited = false;
        mediaConfig.isCanUsePhoneMacAddress = true;
        mediaConfig.isPersonalServerAd = true;
        mediaConfig.isAdxServerAd = true;
        mediaConfig.isCanListeningInstall = true;
        // Applied after all the fields are set, so any field it writes overrides the values
        // assigned above.
        mediaConfig.applyMediaGlobalSettings(mediaGlobalSettings);
        // Stored before any space config is parsed, so ad codes for AD_TAP are accepted by
        // parseSpaceConfigs.
        mediaConfigs.put(mediaConfig.type, mediaConfig);

        // 初始化状态管理
        AtomicBoolean initReported = new AtomicBoolean(false);
        // These counters are shared by every adapter start and by the callbacks. Each adapter adds
        // to pending before it starts, so the count cannot reach zero while an adapter is still
        // being launched.
        AtomicInteger pendingAdapters = new AtomicInteger(0);
        AtomicInteger successfulAdapters = new AtomicInteger(0);

        // 1. 立即启动 Tap 广告网络初始化
        pendingAdapters.addAndGet(1);
        // Returns at once; the reflective adapter start runs on a new thread.
        startInitAdapter(pendingAdapters, initReported, successfulAdapters, context, mediaConfig.type, mediaConfig, listener);

        EventTracker.getInstance().track(3, Collections.emptyMap());

        // 2. 异步请求服务端配置
        requestClient.fetchMediaConfig(adConfig.mMediaId, new MediaInitCallback(this, pendingAdapters, initReported, successfulAdapters, listener, adConfig, mediaGlobalSettings, context));
        EventTracker.getInstance().track(61, Collections.emptyMap());
        // A second fetch of the same media id, handled by SpaceConfigLoadCallback and independent
        // of the init counters.
        requestClient.fetchMediaConfig(adConfig.mMediaId, new SpaceConfigLoadCallback());
    }

    /**
     * Posts a protobuf request for the given spaces and returns at once; the reply reaches the
     * callback through SpaceConfigCallbackHandler on the HTTP client's thread.
     */
    public final void requestSpaceConfig(List<Long> adspaces, long appId, SpaceConfigCallback callback) {
        HashMap<Long, Long> timestamps = new HashMap<>();
        for (Long value : adspaces) {
            // Each space is sent with its cached contentDetectTime as its version, or 0 when it is
            // unknown. For example, spaces [100, 200] with only 100 cached at 1700 send {100:
            // 1700, 200: 0}. Duplicate ids collapse into one map entry.
            timestamps.put(value, adSpaceConfigs.containsKey(value) ? Objects.requireNonNull(adSpaceConfigs.get(value)).contentDetectTime : 0L);
        }
        AdRequestClient client = requestClient;
        long mediaId = adConfig.mMediaId;
        JSONObject extra = new JSONObject();
        // Stays null if serializing the settings throws, and the request then carries an empty
        // extra string instead of failing.
        String extraJson = null;
        try {
            SdkManager2 sdkManager = SdkManager2.getInstance();
            JSONObject settingsJson;
            synchronized (sdkManager) {
                settingsJson = sdkManager.mediaGlobalSettings.toJson();
            }
            extra.put("media_global_settings", settingsJson);
            extraJson = extra.toString();
        } catch (Exception e) {
        }
        GeneratedMessageLite.Builder builder = SpaceConfigRequest.newBuilder();
        // GeneratedMessageLite builders must call copyOnWrite before each setter. It ensures
        // builder.instance is the builder's own copy before it is changed, so no message that was
        // already built is changed.
        builder.copyOnWrite();
        SpaceConfigRequest.setMediaId((SpaceConfigRequest) builder.instance, mediaId);
        builder.copyOnWrite();
        SpaceConfigRequest.getMutableSpaceVersionsMap((SpaceConfigRequest) builder.instance).putAll(timestamps);
        DeviceObject device = client.deviceInfo.buildDeviceObject();
        builder.copyOnWrite();
        SpaceConfigRequest.setDevice((SpaceConfigRequest) builder.instance, device);
        AppObject app = client.appInfo.buildAppObject();
        builder.copyOnWrite();
        SpaceConfigRequest.setApp((SpaceConfigRequest) builder.instance, app);
        SdkObject sdk = AdRequestClient.buildSdkObject();
        builder.copyOnWrite();
        SpaceConfigRequest.setSdk((SpaceConfigRequest) builder.instance, sdk);
        builder.copyOnWrite();
        SpaceConfigRequest.setAppId((SpaceConfigRequest) builder.instance, appId);
        AdnDevice adnDevice = client.deviceInfo.buildAdnDevice();
        builder.copyOnWrite();
        SpaceConfigRequest.setAdnDevice((SpaceConfigRequest) builder.instance, adnDevice);
        String extraValue = extraJson == null ? "" : extraJson;
        builder.copyOnWrite();
        SpaceConfigRequest.setExtra((SpaceConfigRequest) builder.instance, extraValue);
        SpaceConfigRequest request = (SpaceConfigRequest) builder.build();
        // An empty query map adds no parameters beyond those UrlBuilder supplies. Headers are then
        // derived from the final URL.
        String url = UrlBuilder.appendQueryParams(ApiUrls.join(ApiUrls.baseUrl, "/sdk-config/sdk_space_config"), new HashMap());
        Request.Builder requestBuilder = new Request.Builder().url(url);
        AdRequestClient.applyHeaders(url, requestBuilder);
        // The body is the serialized request bytes sent as application/x-protobuf.
        requestBuilder.method("POST",
                RequestBody.create(Objects.requireNonNull(MediaType.parse("application/x-protobuf")), request.toByteArray()));
        client.httpClient.newCall(requestBuilder.build()).enqueue(new SpaceConfigCallbackHandler(callback));
    }

    /**
     * Starts one plain thread per adapter, so several adapters can initialize at the same time.
     */
    public final void startInitAdapter(AtomicInteger pendingAdapters, AtomicBoolean initReported, AtomicInteger successfulAdapters, Context context, AdNetworkType adapterType, MediaConfig config, DirichletSdk.InitListener listener) {
        new AtomicBoolean(false);
        new Thread(() -> {
            initAdapter(pendingAdapters, initReported, successfulAdapters, context, adapterType, config, listener);
        }).start();
    }

    /**
     * Runs on the adapter thread. If the adapter's init is invoked, the pending count is left
     * untouched and the AdapterInitCallback passed to it takes over the shared counters. Every
     * failure path here decrements pending itself and calls checkInitComplete, so one adapter
     * failing cannot leave init waiting forever.
     */
    private void initAdapter(AtomicInteger pendingAdapters, AtomicBoolean initReported, AtomicInteger successfulAdapters, Context context, AdNetworkType adapterType, MediaConfig config, DirichletSdk.InitListener listener) {
        String adapterPackage = adapterPackages.get(adapterType);

        // A network with no registered package counts as finished but not successful.
        if (TextUtils.isEmpty(adapterPackage)) {
            pendingAdapters.decrementAndGet();
            checkInitComplete(pendingAdapters, initReported, successfulAdapters, listener);
            return;
        }

        // Holder class name built from the package prefix, ".Tap", the network's getName() and
        // "ManagerHolder".
        String className = adapterPackage + ".Tap" + adapterType.getName() + "ManagerHolder";
        long startMillions = System.currentTimeMillis();

        HashMap<String, Object> map = new HashMap<>();
        map.put("ad_network_type", adapterType.getValue());
        map.put("ad_network_media_id", config.getMediaId());
        // Version fields are added only for the three third-party networks, so their start events
        // can be told apart.
        if (adapterType == AdNetworkType.AD_TT) {
            map.put("csj_sdk_version", SdkManager2.getInstance().getSdkVersion(AdNetworkType.AD_TT));
            map.put("csj_sdk_adapter_version", SdkManager2.getInstance().getAdapterVersion(AdNetworkType.AD_TT));
        }
        if (adapterType == AdNetworkType.AD_GDT) {
            map.put("gdt_sdk_version", SdkManager2.getInstance().getSdkVersion(AdNetworkType.AD_GDT));
            map.put("gdt_sdk_adapter_version", SdkManager2.getInstance().getAdapterVersion(AdNetworkType.AD_GDT));
        }
        if (adapterType == AdNetworkType.AD_IQY) {
            map.put("iqy_sdk_version", SdkManager2.getInstance().getSdkVersion(AdNetworkType.AD_IQY));
            map.put("iqy_sdk_adapter_version", SdkManager2.getInstance().getAdapterVersion(AdNetworkType.AD_IQY));
        }
        // Event 8 is sent before the attempt, event 6 after invoke returns, and event 7 on
        // failure. Events 6 and 7 reuse the same map, so they carry the network fields as well.
        EventTracker.getInstance().track(8, map);
        try {
            Class<?> clazz = Class.forName(className);
            Object holder = clazz.getDeclaredConstructor().newInstance();
            // getMethod matches exact parameter types. The holder must therefore declare init with
            // the runtime class of config, not a supertype of it.
            Method method = clazz.getMethod("init", Context.class, config.getClass(), IAdIpc.IInitListener.class);
            // If the adapter's init throws, invoke wraps it in InvocationTargetException, which
            // falls into the last catch.
            method.invoke(holder, context, config, new AdapterInitCallback(this, adapterType, config, startMillions, pendingAdapters, successfulAdapters, initReported, listener));
            // Records only that invoke returned; whether the adapter finished starting is reported
            // through the callback.
            EventTracker.getInstance().track(6, map);
        } catch (ClassNotFoundException e) {
            // Adapter library not on the classpath; error code 3001, as in the other two failure
            // cases.
            DirichletADLogger.e("广告网络初始化错误，找不到类：" + className);
            map.put("error_code", 3001);
            map.put("error_msg", e.getMessage());
            pendingAdapters.decrementAndGet();
            checkInitComplete(pendingAdapters, initReported, successfulAdapters, listener);
            EventTracker.getInstance().track(7, map);
        } catch (NoSuchMethodException e) {
            DirichletADLogger.e("广告网络初始化错误，找不到方法");
            e.printStackTrace();
            map.put("error_code", 3001);
            map.put("error_msg", e.getMessage());
            pendingAdapters.decrementAndGet();
            checkInitComplete(pendingAdapters, initReported, successfulAdapters, listener);
            EventTracker.getInstance().track(7, map);
        } catch (Exception e) {
            DirichletADLogger.e("广告网络初始化错误：" + e.getMessage());
            e.printStackTrace();
            map.put("error_code", 3001);
            map.put("error_msg", e.getMessage());
            pendingAdapters.decrementAndGet();
            checkInitComplete(pendingAdapters, initReported, successfulAdapters, listener);
            EventTracker.getInstance().track(7, map);
        }
    }

    /**
     * 检查所有适配器是否初始化完成，并通过回调报告结果。
     *
     * @param pendingAdapters  待初始化的适配器数量
     * @param initReported     为 true 时才报告初始化结果
     * @param successfulAdapters 初始化成功的适配器数量
     * @param listener         初始化回调监听器
     */
    public final synchronized void checkInitComplete(AtomicInteger pendingAdapters,
                                                     AtomicBoolean initReported,
                                                     AtomicInteger successfulAdapters,
                                                     DirichletSdk.InitListener listener) {
        // With no listener, nothing is reported, although the counters are still updated by the
        // callers.
        if (listener == null) {
            return;
        }
        // Reports only when no adapter is pending and the flag is set. For example, pending 0,
        // flag true and successful 1 calls onInitSuccess, while successful 0 calls onInitFail(-1,
        // ...). The check does not clear the flag, so each later call that meets these conditions
        // reports again.
        if (pendingAdapters.get() == 0 && initReported.get()) {
            if (successfulAdapters.get() > 0) {
                listener.onInitSuccess();
            } else {
                listener.onInitFail(-1, "无媒体初始化成功");
            }
        }
    }

    /**
     * Reapplies the current global settings to every stored MediaConfig, then passes them with the
     * oaid and vaid to each adapter's putMediaGlobalSettings. A new holder instance is created
     * each time, and a failure for one network is swallowed, so the rest still get the update.
     */
    public final synchronized void updateMediaGlobalSettings(Context context, String oaid, String vaid) {
        MediaGlobalSettings mediaGlobalSettings = SdkManager2.getInstance().getMediaGlobalSettings();
        for (Map.Entry<AdNetworkType, MediaConfig> entry : mediaConfigs.entrySet()) {
            MediaConfig mediaConfig = entry.getValue();
            if (mediaConfig == null) {
                continue;
            }
            mediaConfig.applyMediaGlobalSettings(mediaGlobalSettings);
            AdNetworkType adNetworkType = entry.getKey();
            String adapterPackage = adapterPackages.get(adNetworkType);
            if (TextUtils.isEmpty(adapterPackage)) {
                continue;
            }
            String fullClassName = adapterPackage + ".Tap" + adNetworkType.getName() + "ManagerHolder";
            try {
                Class<?> clazz = Class.forName(fullClassName);
                Object holder = clazz.getDeclaredConstructor().newInstance();
                Method method = clazz.getMethod("putMediaGlobalSettings", Context.class, mediaConfig.getClass(), String.class, String.class);
                method.invoke(holder, context, mediaConfig, oaid, vaid);
            } catch (Exception e) {
                adNetworkType.toString();
                e.getMessage();
            }
        }
    }


    /**
     * Converts each space in the reply into an AdSpaceConfig and the list of its ad codes,
     * applying defaults to unset values. Ad codes whose network has no MediaConfig are dropped.
     */
    public final synchronized void parseSpaceConfigs(SpaceConfigResponse response, long loadtime, AdType adType) {
        List<AdSpaceBitConfig> spaceConfigs = response.getAdSpaceConfigsList();
        for (AdSpaceBitConfig adSpaceBitConfig : spaceConfigs) {
            ArrayList<AdCodeBitConfig> adCodeConfigs = new ArrayList<>();
            long spaceId = Long.parseLong(adSpaceBitConfig.getSpaceId());
            int parallelCount = adSpaceBitConfig.getParallelCount();
            // Protobuf returns 0 for unset numeric fields, so zero or negative values fall back to
            // defaults: 5 parallel requests, a report batch of 1, 20000 ms cache expiry and a
            // 30000 ms single-request timeout.
            if (parallelCount <= 0) {
                parallelCount = 5;
            }
            boolean contentDetectEnable = adSpaceBitConfig.getContentDetectEnable();
            long contentDetectTime = adSpaceBitConfig.getContentDetectTime();
            String contentStrategy = adSpaceBitConfig.getContentStrategy();
            int batchCacheReportSize = adSpaceBitConfig.getBatchCacheReportSize();
            if (batchCacheReportSize <= 0) {
                batchCacheReportSize = 1;
            }
            long batchCacheExpireTime = adSpaceBitConfig.getBatchCacheExpireTime();
            if (batchCacheExpireTime <= 0) {
                batchCacheExpireTime = 20000;
            }
            long singleRequestTimeout = adSpaceBitConfig.getSingleRequestTimeout();
            if (singleRequestTimeout <= 0) {
                singleRequestTimeout = 30000;
            }

            int trafficAllocationStrategy = adSpaceBitConfig.getTrafficAllocationStrategy();
            boolean replaceAdContainer = adSpaceBitConfig.getReplaceAdContainer();
            String debugInfo = adSpaceBitConfig.getDebugInfo();
            // Guards the string field so debugInfo is never null in the stored config.
            if (debugInfo == null) {
                debugInfo = "";
            }
            int adSourceCount = adSpaceBitConfig.getAdSourceCount();
            AdSpaceConfig config = new AdSpaceConfig();
            config.spaceId = spaceId;
            config.contentDetectEnable = contentDetectEnable;
            config.contentDetectTime = contentDetectTime;
            config.contentStrategy = contentStrategy;
            config.loadTime = loadtime;
            config.parallelCount = parallelCount;
            config.batchCacheReportSize = batchCacheReportSize;
            config.batchCacheExpireTime = batchCacheExpireTime;
            config.singleRequestTimeout = singleRequestTimeout;
            config.trafficAllocationStrategy = trafficAllocationStrategy;
            config.replaceAdContainer = replaceAdContainer;
            config.adSourceCount = adSourceCount;
            config.debugInfo = debugInfo;

            for (com.tapsdk.tapad.group.entities.DirichletSdk.AdCodeBitConfig bitConfig : adSpaceBitConfig.getAdCodeConfigsList()) {
                // The enum number picks the network. With only the AD_TAP config stored after
                // init, ad codes for any other network are skipped here.
                AdNetworkType networkType = AdNetworkType.getAdNetworkForValue(bitConfig.getAdNetwork().getNumber());
                MediaConfig mediaConfig = mediaConfigs.get(networkType);
                if (mediaConfig == null) {
                    continue;
                }
                String networkSpaceId = bitConfig.getNetworkSpaceId();
                long ecpm = bitConfig.getEcpm();
                int bidTypeValue = bitConfig.getBidType();
                // RTB is kept whenever the numeric bid type matches no BidType value.
                BidType bidType = BidType.RTB;
                for (BidType candidate : BidType.values()) {
                    if (bidTypeValue == candidate.value) {
                        bidType = candidate;
                        break;
                    }
                }
                int timeout = bitConfig.getTimeout();
                long networkTimeout = bitConfig.getNetworkTimeout();
                // A zero or negative network timeout becomes 1000.
                if (networkTimeout <= 0) {
                    networkTimeout = 1000;
                }
                AdNetworkType adNetworkType = AdNetworkType.getAdNetworkForValue(bitConfig.getAdNetwork().getNumber());
                long networkInitTimeout = bitConfig.getNetworkInitTimeout();
                int networkMaxExposeCount = bitConfig.getNetworkMaxExposeCount();
                AdType codeAdType = AdType.getAdTypeForValue(bitConfig.getAdType());
                boolean isShowOnce = bitConfig.getShowOnce();
                long showTime = bitConfig.getShowTime();
                String adNetworkParams = bitConfig.getAdNetworkParams();
                // A fresh reader is made for each ad code, so any field not found in the params
                // keeps the reader's own default.
                JsonFieldReader jsonFieldReader = new JsonFieldReader();
                JSONObject paramsJson = null;
                try {
                    // An empty or non-JSON params string leaves paramsJson null. Shake,
                    // screenshot-delay and notification parsing are then skipped, and their
                    // defaults remain.
                    paramsJson = new JSONObject(adNetworkParams);
                } catch (Exception e) {
                }
                if (paramsJson != null) {
                    // 任一字段解析异常时，其后的摇一摇配置均保持默认值
                    try {
                        // Shake enablement is read with the first value found under several
                        // alternative key names, falling back to the current default.
                        jsonFieldReader.shakeEnabled = JsonFieldReader.readBoolean(paramsJson, jsonFieldReader.shakeEnabled, "is_shake",
                                "shake_v2_enable", "shake_enable", "enable_shake", "shakeEnabled");
                        JSONObject shakeParams = paramsJson.optJSONObject("shake_params");
                        if (shakeParams != null) {
                            jsonFieldReader.xDegreeEnable = JsonFieldReader.readBoolean(shakeParams, jsonFieldReader.xDegreeEnable, "x_degree_enable");
                            jsonFieldReader.yDegreeEnable = JsonFieldReader.readBoolean(shakeParams, jsonFieldReader.yDegreeEnable, "y_degree_enable");
                            jsonFieldReader.zDegreeEnable = JsonFieldReader.readBoolean(shakeParams, jsonFieldReader.zDegreeEnable, "z_degree_enable");
                            jsonFieldReader.xSpeedEnable = JsonFieldReader.readBoolean(shakeParams, jsonFieldReader.xSpeedEnable, "x_speed_enable");
                            jsonFieldReader.ySpeedEnable = JsonFieldReader.readBoolean(shakeParams, jsonFieldReader.ySpeedEnable, "y_speed_enable");
                            jsonFieldReader.zSpeedEnable = JsonFieldReader.readBoolean(shakeParams, jsonFieldReader.zSpeedEnable, "z_speed_enable");
                            // Each angle and speed value keeps its default when the key is absent
                            // or not readable as an int.
                            int xDegree = jsonFieldReader.xDegree;
                            if (shakeParams.has("x_degree")) {
                                try {
                                    xDegree = shakeParams.getInt("x_degree");
                                } catch (Exception e) {
                                }
                            }
                            jsonFieldReader.xDegree = xDegree;
                            int yDegree = jsonFieldReader.yDegree;
                            if (shakeParams.has("y_degree")) {
                                try {
                                    yDegree = shakeParams.getInt("y_degree");
                                } catch (Exception e) {
                                }
                            }
                            jsonFieldReader.yDegree = yDegree;
                            int zDegree = jsonFieldReader.zDegree;
                            if (shakeParams.has("z_degree")) {
                                try {
                                    zDegree = shakeParams.getInt("z_degree");
                                } catch (Exception e) {
                                }
                            }
                            jsonFieldReader.zDegree = zDegree;
                            int xSpeed = jsonFieldReader.xSpeed;
                            if (shakeParams.has("x_speed")) {
                                try {
                                    xSpeed = shakeParams.getInt("x_speed");
                                } catch (Exception e) {
                                }
                            }
                            jsonFieldReader.xSpeed = xSpeed;
                            int ySpeed = jsonFieldReader.ySpeed;
                            if (shakeParams.has("y_speed")) {
                                try {
                                    ySpeed = shakeParams.getInt("y_speed");
                                } catch (Exception e) {
                                }
                            }
                            jsonFieldReader.ySpeed = ySpeed;
                            int zSpeed = jsonFieldReader.zSpeed;
                            if (shakeParams.has("z_speed")) {
                                try {
                                    zSpeed = shakeParams.getInt("z_speed");
                                } catch (Exception e) {
                                }
                            }
                            jsonFieldReader.zSpeed = zSpeed;
                        }
                        // Runs only if no earlier step in this try threw, as the comment above
                        // says.
                        jsonFieldReader.extraConfig = JsonFieldReader.readExtraConfig(paramsJson, jsonFieldReader.extraConfig);
                    } catch (Exception e) {
                    }
                }
                try {
                    JSONObject exposureCondition = new JSONObject(adNetworkParams).getJSONObject("exposure_condition");
                    if (exposureCondition.has("interval_milli")) {
                        exposureCondition.getLong("interval_milli");
                    }
                    if (exposureCondition.has("ad_area_percent")) {
                        exposureCondition.getInt("ad_area_percent");
                    }
                    if (exposureCondition.has("ad_display_milliseconds")) {
                        exposureCondition.getLong("ad_display_milliseconds");
                    }
                    if (exposureCondition.has("screen_area_percent")) {
                        exposureCondition.getInt("screen_area_percent");
                    }
                    if (exposureCondition.has("ad_width_pixel")) {
                        exposureCondition.getInt("ad_width_pixel");
                    }
                    if (exposureCondition.has("video_play_milliseconds")) {
                        exposureCondition.getLong("video_play_milliseconds");
                    }
                } catch (Exception e) {
                }
                // Parsed from the raw string, independent of whether paramsJson could be built.
                jsonFieldReader.adParams = JsonUtils.parseAdParams(adNetworkParams);
                if (paramsJson != null) {
                    try {
                        if (paramsJson.has("screen_shot_delay")) {
                            // The delay is overwritten only when the key exists and reads as a
                            // long; otherwise the default remains.
                            jsonFieldReader.screenShotDelay = paramsJson.getLong("screen_shot_delay");
                        }
                    } catch (Exception e) {
                    }
                }
                if (paramsJson != null) {
                    try {
                        if (paramsJson.has("notification")) {
                            // Only a notification value that is a JSON object is parsed; any other
                            // value throws and is ignored.
                            jsonFieldReader.notification = NotificationParser.parse(paramsJson.getJSONObject("notification"));
                        }
                    } catch (Exception e) {
                    }
                }
                // The report cache count comes from the space's ad source count, not from the ad
                // code.
                int adReportCacheCount = adSpaceBitConfig.getAdSourceCount();
                boolean isCacheAdSpace = adSpaceBitConfig.getCacheAdSpace();
                String extraParams = bitConfig.getAdNetworkParams();
                AdCodeBitConfig adCodeConfig = new AdCodeBitConfig();
                adCodeConfig.adNetworkType = adNetworkType;
                adCodeConfig.ecpm = ecpm;
                adCodeConfig.networkSpaceId = networkSpaceId;
                adCodeConfig.networkInitTimeout = networkInitTimeout;
                adCodeConfig.networkTimeout = networkTimeout;
                adCodeConfig.timeout = timeout;
                adCodeConfig.bidType = bidType;
                adCodeConfig.mediaConfig = mediaConfig;
                adCodeConfig.adSpaceConfig = config;
                adCodeConfig.networkMaxExposeCount = networkMaxExposeCount;
                adCodeConfig.showOnce = isShowOnce;
                adCodeConfig.showTime = showTime;
                adCodeConfig.adType = codeAdType;
                adCodeConfig.fieldReader = jsonFieldReader;
                adCodeConfig.adReportCacheCount = adReportCacheCount;
                // Records which ad type's load triggered this parse; the local asset load passes
                // UNKOWN.
                adCodeConfig.requestAdType = adType;
                adCodeConfig.cacheAdSpace = isCacheAdSpace;
                adCodeConfig.extraParams = extraParams;
                adCodeConfigs.add(adCodeConfig);
            }
            // Stored even when every ad code was skipped, so the space is then cached with an
            // empty list.
            cacheAdSpaceConfig(config, adCodeConfigs);
        }
    }


    /**
     * Replaces the cached entry only when the space is new or its contentDetectTime changed. For
     * example, a cached 1700 and an incoming 1700 keep the old config and discard the new ad-code
     * list, while 1800 replaces both. This matches the version sent by requestSpaceConfig.
     */
    public final synchronized void cacheAdSpaceConfig(
            AdSpaceConfig config,
            ArrayList<AdCodeBitConfig> adCodeConfigs) {
        if (!adSpaceConfigs.containsKey(config.spaceId)
                || Objects.requireNonNull(adSpaceConfigs.get(config.spaceId)).contentDetectTime != config.contentDetectTime) {
            adSpaceConfigs.put(config.spaceId, config);
            spaceAdCodeConfigs.put(config.spaceId, adCodeConfigs);
        }
    }
}
