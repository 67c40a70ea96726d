/*
 * Central Google Mobile Ads controller for the app: it reads ad-unit IDs from a JSON asset into
 * the shared mPackageConfigModel, initializes the SDK, then preloads banner, app-open, optional
 * rewarded, interstitial and exit native ads in a chain spaced 2 seconds apart. Each format keeps
 * its ad in a field plus an in-flight flag, and full-screen formats also keep a load timestamp
 * checked against an expiry window. Every format but the banner retries failures after 5 seconds,
 * then after a 60-second cooldown. initAdmobSdk must run first, because every loader returns early
 * until adInitSuccess is set.
 */
package com.example.pdfmaker.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.CacheDoubleUtils;
import com.elvishew.xlog.XLog;
import com.example.pdfmaker.PdfApplication;
import com.example.pdfmaker.R;
import com.example.pdfmaker.base.ProgressDlg;
import com.example.pdfmaker.common.StringUtil;
import com.example.pdfmaker.model.BannerLoadSuccessMsg;
import com.example.pdfmaker.model.InterstitialAdClosedMsg;
import com.example.pdfmaker.model.StartInterstitialClosedMsg;
import com.example.pdfmaker.vo.PackageConfigModel;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * One shared instance is reached through getInstance; the SDK callbacks registered here read and
 * write its fields, so load, show and expiry checks all act on the same ad objects.
 */
public class GoogleAdsUtils {
    private final int INIT_BREAK_TIME = 2000;

    /**
     * Threshold for consecutive load failures: while a format's counter stays below 3, a failure
     * schedules a retry after 5 seconds; the failure that brings it to 3 schedules a 60-second
     * wait that resets the counter to 0 before loading again.
     */
    public static final int MAX_RETRY_TIMES = 3;
    /**
     * Consecutive app-open load failures; reset to 0 on a successful load and when the 60-second
     * cooldown fires.
     */
    static int nAppOpenRetryTimes = 0;
    /**
     * Consecutive exit-native failures, compared against MAX_RETRY_TIMES in that loader's failure
     * callback and reset on success or after the cooldown.
     */
    static int mOriginRetryTimesForExit = 0;
    static int mOriginRetryPagelistTimes = 0;
    static int nOriginRetryTimes = 0;
    /**
     * Consecutive failures of the loading-page interstitial requested through
     * loadStartInterstitialAds.
     */
    static int nStartInterstitialRetryTimes = 0;
    /**
     * Consecutive failures of the regular interstitial; static like the other counters, so the
     * value belongs to the class rather than to one instance.
     */
    static int nInterstitialRetryTimes = 0;
    /**
     * Consecutive rewarded-ad failures; the count also drives the TOP to HIGH to DEFAULT unit
     * fallback on no-fill.
     */
    static int nRewardRetryTimes = 0;
    static int nShowNativeType = 0;
    static int mBannerRetryTimes = 0;
    String TAG = GoogleAdsUtils.class.getSimpleName();

    //广告的更新策略本地标记
    final int NATIVE_ADS_NORMAL = 0;
    final int NATIVE_ADS_EXIT = 1;
    //地址等配置信息
    public static PackageConfigModel mPackageConfigModel;
    /**
     * In-flight flags like this one are set just before a request and cleared in both the loaded
     * and the failed callback, so a second load call while one is pending returns without doing
     * anything.
     */
    private boolean isLoadingExitOriginAd = false;
    private boolean isLoadingInterstitialAd = false;
    private boolean isLoadingRewardAd = false;
    /**
     * Set by showRewardAds when no rewarded ad is ready; the reward onAdLoaded callback shows the
     * new ad at once only while this is true.
     */
    private boolean showRewardWhenLoaded = false;
    /**
     * Time the user asked for a reward with no ad ready; the loaded callback shows the ad only if
     * fewer than 10,000 ms have passed since this value.
     */
    private long waitShowRewardTime = 0;
    private boolean isLoadingOpenAd = false;
    /**
     * Starts at 0, so expiry checks fail until the first successful load: the difference from now
     * is then far above any hour window.
     */
    private long openAdLoadTime = 0;//单个实体广告有过期时间
    /**
     * Read by canShowInterstitialAd against a 24-hour window.
     */
    private long interstitialLoadTime = 0;//单个实体广告有过期时间
    /**
     * Read by canShowRewardAd against a 24-hour window.
     */
    private long rewardLoadTime = 0;//单个实体广告有过期时间
    /**
     * Read by canShowStartInterstitial against a 24-hour window.
     */
    private long startInterstitialLoadTime = 0;//单个实体广告有过期时间


    int nNativeTimes = 0;
    /**
     * Set as soon as showOpenAdIfAvailable schedules a show and cleared on dismissal, on show
     * failure, or when the delayed runnable finds the activity or ad gone; while true, further
     * show calls return without any callback.
     */
    private boolean mIsAppOpenAdShowing = false;//是否正在展示开屏广告

    /**
     * Unit ID of the app-open ad currently held, so a show failure reloads the same tier instead
     * of restarting at TOP.
     */
    String szOpenAdsId = "";
    private String szCurrentUnifiedNativedAdUnitId = "";
    private String szCurrentUnifiedNativeExitAdUnitId = "";
    private ArrayList<NativeAd> mArrayUnifiedNativeAds = new ArrayList<>();
    private ArrayList<NativeAd> mArrayUnifiedNativeAdsForPageList = new ArrayList<>();

    /**
     * Time of the last dismissal of an interstitial, loading-page interstitial or app-open ad, in
     * epoch milliseconds; public so other code can read it.
     */
    public long lastShowInterstitialTime = 0;
    private final int BREAK_INTERSTITIAL = 30000;
    private final int DELAY_RETRY = 5000;
    /**
     * The singleton holds view objects such as an AdView built from an Activity, which is what the
     * static-field lint check would report.
     */
    @SuppressLint("StaticFieldLeak")
    static GoogleAdsUtils instance;
    /**
     * A single banner view shared by every screen; showBanner moves it into whichever container
     * asks for it.
     */
    private AdView bannerAdView;
    /**
     * Set only inside the MobileAds initialization callback; every loader checks it and returns
     * early while it is false.
     */
    public boolean adInitSuccess = false;
    /**
     * A no-argument Handler binds to the Looper of the thread that creates the instance; the
     * 5-second retries and the startup chain are posted here.
     */
    private Handler handler = new Handler();
    private InterstitialAd mInterstitialAd;
    private RewardedAd mRewardedAd;//激励视频
    private AppOpenAd appOpenAd;
    /**
     * Replaced on every loadOpenAds call, each new callback capturing the unit ID it was created
     * for.
     */
    AppOpenAd.AppOpenAdLoadCallback loadCallback;
    InterstitialAd mStartInterstitialAd;
    /**
     * Reset to false before each rewarded show and read on dismissal to log ADS_REWARD_CANCEL;
     * only the fallback listener built in the reward onAdLoaded sets it true, so a caller-supplied
     * listener has to set it itself or the dismissal counts as a cancel.
     */
    public static boolean gotRewardEarn = false;

    private AdLoader mAdLoaderForExit;//离开广告

    private boolean isLoadingStartInterstitialAd = false;
    /**
     * Most recently loaded exit native ad; each successful load replaces it and
     * hasExitUnifiedNatived tests it for null.
     */
    NativeAd mUnifiedNativedAdExit = null;

    /**
     * True after the current banner reports onAdLoaded and false again after releaseBanner;
     * showBanner returns it.
     */
    private boolean bannerLoadSuccess = false;

    /**
     * Key under which the banner's pixel height is cached in CacheDoubleUtils.
     */
    private String BANNER_HEIGHT = "BANNER_HEIGHT";

    /**
     * Lazily creates the instance; only on that first call are the listed test device IDs
     * registered with MobileAds, so requests from those devices are served as test ads.
     */
    public static GoogleAdsUtils getInstance() {
        if (instance == null) {
            instance = new GoogleAdsUtils();
            RequestConfiguration requestConfiguration
                    = new RequestConfiguration.Builder()
                    .setTestDeviceIds(Arrays.asList("F05CDA628752519E67A1F199517CB656",
                            "3408B6D1BA30EC5ED2B7D2B7AC81EBC4",
                            "e389d7ae-4376-422c-b5e2-092b4b2bba6e",
                            "d70b8e81-74d5-4ae4-a6ff-08046dfe72b8"))
                    .build();
            MobileAds.setRequestConfiguration(requestConfiguration);
        }
        return instance;
    }

    /**
     * Cached banner height in pixels, or 0 until initBannerHeight has stored one.
     */
    public int getBannerHeight() {
        return (int) CacheDoubleUtils.getInstance().getSerializable(BANNER_HEIGHT, 0);
    }

    /**
     * On SDK initialization it marks the SDK ready and caches the banner height. With
     * appLaunchTimes equal to 1 it starts loadLogic at once and never calls initCallback;
     * otherwise it calls initCallback first and starts loadLogic 2 seconds later. Example:
     * appLaunchTimes 2 gives onInitSuccess at 0 s, banner at 2 s, app-open at 4 s.
     */
    public void initAdmobSdk(final Activity topActivity, int appLaunchTimes, @Nullable AdmobMediationInitCallback initCallback) {
        Activity activity = topActivity;
        // A null or destroyed caller activity is replaced by the current top activity, which is
        // what gets the asset manager and initializes the SDK.
        if (topActivity == null || topActivity.isDestroyed()) {
            activity = ActivityUtils.getTopActivity();
        }
        try {
            initPackageConfigModel(activity);
            // Without the config there are no unit IDs, so the SDK is not initialized and
            // adInitSuccess stays false, leaving every loader a no-op.
            if (mPackageConfigModel == null) {
                return;
            }
            FirebaseUtils.logEvent("ADS_ADMOB_INITIALIZE");
            MobileAds.initialize(activity, initializationStatus -> {

                // Logs the description and latency of each mediation adapter the SDK reports.
                Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
                for (String adapterClass : statusMap.keySet()) {
                    AdapterStatus status = statusMap.get(adapterClass);
                    XLog.e(String.format(
                            "admob Adapter name: %s, Description: %s, Latency: %d",
                            adapterClass, status.getDescription(), status.getLatency()));
                }
                adInitSuccess = true;
                // Uses the top activity at callback time rather than the one passed in, which may
                // already be finishing when initialization completes.
                getInstance().initBannerHeight(ActivityUtils.getTopActivity());
                if (mPackageConfigModel == null) {
                    return;
                }

                // First launch skips initCallback and goes straight to the preload chain.
                if (appLaunchTimes == 1) {
                    XLog.e("admob 首次启动 收到admob初始化回调后立即开始申请和预加载Banner");
                    loadLogic("首次启动");
                    return;
                }
                // On later launches the caller is notified first so it can request its
                // loading-page interstitial ahead of the other formats.
                if (initCallback != null) {
                    XLog.e("admob 第二次启动 收到admob初始化回调后立即开始申请和预加载Loading页插屏");
                    initCallback.onInitSuccess();
                }
                // 初始化Adapter后等2秒开始申请
                handler.postDelayed(() -> {
                    XLog.e("admob 第二次启动 开始申请Loading页插屏后间隔2秒开始申请Banner广告（不用等到Loading页插屏申请成功）");
                    loadLogic("第二次启动");
                }, 2000);
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 申请逻辑，上一张开始申请后间隔2秒申请下一张
     */
    private void loadLogic(String desc) {
        // Each step only starts a request and schedules the next one 2 seconds later without
        // waiting for a result. With the SpUtils flag on, the order is banner at 0 s, app-open at
        // 2 s, rewarded at 4 s, interstitial at 6 s and exit native at 8 s; with it off, rewarded
        // is skipped, so interstitial comes at 4 s and exit native at 6 s. Every step looks up the
        // current top activity again.
        loadBanner(ActivityUtils.getTopActivity(), mPackageConfigModel.BANNER_ADS_TOP);
        handler.postDelayed(() -> {
            XLog.e("admob " + desc + " 开始申请Banner后间隔2秒开始申请热启动开屏广告（不用等到Banner申请成功）");
            loadOpenAds(ActivityUtils.getTopActivity(), mPackageConfigModel.OPEN_ADS_TOP);
            handler.postDelayed(() -> {
                // This SpUtils flag alone decides whether a rewarded ad is preloaded at startup.
                if (SpUtils.isRewardAdRemoveWMABAdTest()) {
                    XLog.e("admob " + desc + " 开始申请热启动开屏广告后间隔2秒开始申请激励视频（不用等到开屏申请成功）");
                    loadRewardAds(ActivityUtils.getTopActivity(), mPackageConfigModel.REWARD_TOP_ADS);
                    handler.postDelayed(() -> {
                        XLog.e("admob " + desc + " 开始申请激励视频后间隔2秒开始申请进入主页和Page List的插屏（不用等到激励视频申请成功）");
                        loadInterstitialAds(ActivityUtils.getTopActivity(), mPackageConfigModel.FULL_TOP_ADS);
                        handler.postDelayed(() -> {
                            XLog.e("admob " + desc + " 开始申请《进入主页和Page List的插屏》广告后间隔2秒开始申请退出原生广告（不用等到插屏申请成功）");
                            loadOriginAdLoadForExit(ActivityUtils.getTopActivity(), mPackageConfigModel.NATIVE_ADS_TOP_FOR_EXIT);
                        }, 2000);
                    }, 2000);
                } else {
                    XLog.e("admob " + desc + " 开始申请热启动开屏广告后间隔2秒开始申请进入主页和Page List的插屏");
                    loadInterstitialAds(ActivityUtils.getTopActivity(), mPackageConfigModel.FULL_TOP_ADS);
                    handler.postDelayed(() -> {
                        XLog.e("admob " + desc + " 开始申请《进入主页和Page List的插屏》广告后间隔2秒开始申请退出原生广告（不用等到插屏申请成功）");
                        loadOriginAdLoadForExit(ActivityUtils.getTopActivity(), mPackageConfigModel.NATIVE_ADS_TOP_FOR_EXIT);
                    }, 2000);
                }
            }, 2000);
        }, 2000);
    }

    /**
     * Turns a load error code into an ad_error label for Firebase events, following the SDK's
     * AdRequest error codes: for example code 3 gives "no_fill" and code 9 "mediation_no_fill".
     * Any code outside 0, 1, 2, 3, 8 and 9 yields an empty bundle.
     */
    private Bundle getErrorEventBundle(LoadAdError loadAdError) {
        Bundle bundle = new Bundle();
        switch (loadAdError.getCode()) {
            case 0:
                bundle.putString("ad_error", "internal_error");
                break;
            case 1:
                bundle.putString("ad_error", "invalid_request");
                break;
            case 2:
                bundle.putString("ad_error", "network_error");
                break;
            case 3:
                bundle.putString("ad_error", "no_fill");
                break;
            case 8:
                bundle.putString("ad_error", "app_id_missing");
                break;
            case 9:
                bundle.putString("ad_error", "mediation_no_fill");
                break;
        }
        return bundle;
    }

    /**
     * Computes the adaptive banner height once and caches it; a nonzero cached value skips the
     * work.
     */
    public void initBannerHeight(Activity activity) {
        if (activity == null || activity.isDestroyed()) {
            return;
        }
        try {
            // The cached Serializable is unboxed to int; if the stored entry is not an Integer the
            // cast throws, and the catch block recomputes and overwrites it.
            int nHeight = (int) CacheDoubleUtils.getInstance().getSerializable(BANNER_HEIGHT, 0);
            if (nHeight == 0) {
                AdSize adSize = getAdSize(activity);
                if (adSize != null) {
                    CacheDoubleUtils.getInstance().put(BANNER_HEIGHT, adSize.getHeightInPixels(activity));
                }
            }
        } catch (Exception e) {
            XLog.e("捕获异常");
            AdSize adSize = getAdSize(activity);
            if (adSize != null) {
                CacheDoubleUtils.getInstance().put(BANNER_HEIGHT, adSize.getHeightInPixels(activity));
            }
        }
    }

    /**
     * Loads once per process: a non-null model returns immediately. The chosen asset is read into
     * a buffer sized by available(), decoded to a String and mapped onto PackageConfigModel with
     * JsonToEntity; any exception leaves the model null without logging.
     */
    public void initPackageConfigModel(Context context) {
        if (GoogleAdsUtils.mPackageConfigModel != null) {
            return;
        }
        try {
            GoogleAdsUtils.mPackageConfigModel = null;
            String szFileName;
            String szLanguage = Locale.getDefault().getLanguage();
            // Language decides the asset: a device language of "zh" reads
            // package_config_debug_bidding.json, while "en" or any other reads
            // package_config_bidding.json.
            if (szLanguage.startsWith("zh")) {
                szFileName = "package_config_debug_bidding.json";
            } else {
                szFileName = "package_config_bidding.json";
            }
            //获取assets资源管理器
            AssetManager assetManager = context.getAssets();
            InputStream is = assetManager.open(szFileName);
            int nLength = is.available();
            byte[] buffer = new byte[nLength];
            is.read(buffer);
            is.close();
            String result = new String(buffer);
            //把JSON转换为全局变量packageConfigModel
            JSONObject jsonObject = new JSONObject(result);
            GoogleAdsUtils.mPackageConfigModel = JsonToEntity.jsonToEntity(jsonObject, PackageConfigModel.class);
        } catch (Exception ex) {
        }
    }

    /**
     * With no banner view yet it only starts a load and returns false, so callers have to try
     * again later, for example after a BannerLoadSuccessMsg. Otherwise the view is attached even
     * if its ad has not loaded, and the return value reports bannerLoadSuccess.
     */
    public boolean showBanner(FrameLayout adContainer) {
        if (adContainer == null || adContainer.getContext() == null) {
            return false;
        }
        if (bannerAdView == null) {
            if (mPackageConfigModel != null) {
                loadBanner(ActivityUtils.getTopActivity(), mPackageConfigModel.BANNER_ADS_TOP);
            }
            return false;
        }
        // A view can have only one parent, so the banner is detached from the container it was
        // last added to; removeAllViews clears every child of that container, not only the banner.
        if (bannerAdView.getParent() != null) {
            FrameLayout frameLayout = (FrameLayout) bannerAdView.getParent();
            frameLayout.removeAllViews();
        }
        // The banner may have been paused by pauseBanner on the previous screen.
        bannerAdView.resume();
        adContainer.addView(bannerAdView);
        return bannerLoadSuccess;
    }

    /**
     * VIP users get false whatever ads are held.
     */
    public boolean hasUnifiedNativeAds() {
        if (GlobalSetting.isVip) {
            return false;
        }
        return mArrayUnifiedNativeAds.size() > 0 || mArrayUnifiedNativeAdsForPageList.size() > 0;
    }

    public boolean hasExitUnifiedNatived() {
        return mUnifiedNativedAdExit != null;
    }

    /**
     * mUnifiedNativedAdExit is dereferenced without a null check, so this must be called only
     * after hasExitUnifiedNatived returns true. Each call logs a display event; the source is
     * "admob" when the mediation adapter class name contains "AdMobAdapter" and "meta" for any
     * other or empty name.
     */
    public NativeAd getExitUnifiedNatived() {
        // 上报广告来源
        if (mUnifiedNativedAdExit.getResponseInfo() != null) {
            Bundle bundle = new Bundle();
            String className = mUnifiedNativedAdExit.getResponseInfo().getMediationAdapterClassName();
            if (!StringUtil.isEmpty(className) && className.contains("AdMobAdapter")) {
                bundle.putString(FirebaseAnalytics.Param.AD_SOURCE, "admob");
            } else {
                bundle.putString(FirebaseAnalytics.Param.AD_SOURCE, "meta");
            }
            FirebaseUtils.logEvent("ADS_MED_EXITNATIVE_DISPLAY", bundle);
        }
        return mUnifiedNativedAdExit;
    }

    /**
     * 只有加载才会加载，外部调用之前不需要判定
     */
    public void loadOriginAdLoadForExit(Activity activity, final String szNavId) {
        // Skipped when the activity is unusable, the SDK is not ready, or a request is already in
        // flight.
        if (activity == null || activity.isDestroyed() || !adInitSuccess || isLoadingExitOriginAd) {
            return;
        }
        isLoadingExitOriginAd = true;
        FirebaseUtils.logEvent(activity, "ADS_MED_EXITNATIVE_REQ");
        mAdLoaderForExit = new AdLoader.Builder(activity, szNavId)
                .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    // 监听原生广告加载完成的回调.当广告加载完成时，google mobile ads sdk 会调用该方法，并把广告内容数据传递给该方法.
                    @Override
                    public void onNativeAdLoaded(NativeAd nativeAd) {
                        XLog.e("admob native onNativeAdLoaded " + szNavId);
                        isLoadingExitOriginAd = false;
                        // 上报广告来源
                        if (nativeAd.getResponseInfo() != null) {
                            Bundle bundle = new Bundle();
                            String className = nativeAd.getResponseInfo().getMediationAdapterClassName();
                            if (!StringUtil.isEmpty(className) && className.contains("AdMobAdapter")) {
                                bundle.putString(FirebaseAnalytics.Param.AD_SOURCE, "admob");
                            } else {
                                bundle.putString(FirebaseAnalytics.Param.AD_SOURCE, "meta");
                            }
                            FirebaseUtils.logEvent("ADS_MED_EXITNATIVE_GET_OK", bundle);
                        }
                        // A success ends the failure streak so the next failure starts counting
                        // from 1 again.
                        mOriginRetryTimesForExit = 0;
                        mUnifiedNativedAdExit = nativeAd;
                    }

                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                        isLoadingExitOriginAd = false;
                        FirebaseUtils.logEvent("ADS_MED_EXITNATIVE_GET_FAIL", getErrorEventBundle(loadAdError));
                        XLog.e("admob native onAdFailedToLoad mOriginRetryTimesForExit:" + mOriginRetryTimesForExit + "  " + szNavId);
                        // Failures 1 and 2 retry after 5 seconds; the third brings the counter to
                        // 3 and waits 60 seconds, resets it and restarts. Retries always use
                        // NATIVE_ADS_TOP_FOR_EXIT, whatever unit failed.
                        mOriginRetryTimesForExit++;
                        if (mOriginRetryTimesForExit >= MAX_RETRY_TIMES) {
                            // A fresh Handler binds to the Looper of the thread running this
                            // callback instead of the shared one.
                            new Handler().postDelayed(() -> {
                                mOriginRetryTimesForExit = 0;
                                if (mPackageConfigModel != null) {
                                    loadOriginAdLoadForExit(ActivityUtils.getTopActivity(), mPackageConfigModel.NATIVE_ADS_TOP_FOR_EXIT);
                                }
                            }, 60 * 1000);
                        } else {
                            handler.postDelayed(() -> loadOriginAdLoadForExit(ActivityUtils.getTopActivity(), mPackageConfigModel.NATIVE_ADS_TOP_FOR_EXIT), 5000);
                            mAdLoaderForExit = null;
                        }
                    }
                })
                .build();
        XLog.e("admob native loadOriginAdLoadForExit " + szNavId);
        mAdLoaderForExit.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Skipped while a request is in flight or while isAdAvailable() reports a held ad under 4
     * hours old. isAdAvailable() is always false for VIP users, so VIP status does not stop the
     * request here.
     */
    public void loadOpenAds(Activity activity, String szNavId) {
        // The in-flight flag and isAdAvailable together keep at most one valid app-open ad and one
        // request at a time.
        if (activity == null || activity.isDestroyed() || !adInitSuccess || isLoadingOpenAd || isAdAvailable()) {
            return;
        }
        XLog.e("admob open 拉取开屏广告");
        isLoadingOpenAd = true;
        AdRequest request = new AdRequest.Builder().build();
        FirebaseUtils.logEvent(activity, "ADS_APPOPEN_REQ");
        /* 为加载回调创建监听器 */
        loadCallback =
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdLoaded(AppOpenAd ad) {
                        super.onAdLoaded(ad);
                        XLog.e("admob open onAdLoaded");
                        nAppOpenRetryTimes = 0;
                        FirebaseUtils.logEvent(activity, "ADS_APPOPEN_GET_OK");
                        // Remembered so a later show failure reloads this same unit.
                        szOpenAdsId = szNavId;
                        // 调用加载广告时会触发该回调函数
                        appOpenAd = ad;
                        isLoadingOpenAd = false;
                        // Starts the 4-hour validity window checked by isAdAvailable.
                        openAdLoadTime = (new Date()).getTime();
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                        XLog.e("admob open onAdFailedToLoad " + loadAdError.getCode());
                        isLoadingOpenAd = false;
                        nAppOpenRetryTimes++;
                        FirebaseUtils.logEvent("ADS_APPOPEN_GET_FAIL", getErrorEventBundle(loadAdError));
                        // Below 3 failures the retry runs after 5 seconds; the third failure waits
                        // 60 seconds, resets the counter and restarts at OPEN_ADS_TOP.
                        if (nAppOpenRetryTimes < MAX_RETRY_TIMES) {
                            handler.postDelayed(() -> {
                                // No-fill walks down the tiers: TOP fails (count 1), HIGH is tried
                                // 5 s later; HIGH fails (count 2), DEFAULT is tried; DEFAULT fails
                                // (count 3), so the 60-second cooldown restarts at TOP. A no-fill
                                // on any other unit posts nothing here, and any other error code
                                // goes straight back to TOP.
                                if (loadAdError.getCode() == 3) {
                                    if (mPackageConfigModel.OPEN_ADS_TOP.equals(szNavId)) {
                                        loadOpenAds(ActivityUtils.getTopActivity(), mPackageConfigModel.OPEN_ADS_HIGH);
                                    } else if (mPackageConfigModel.OPEN_ADS_HIGH.equals(szNavId)) {
                                        loadOpenAds(ActivityUtils.getTopActivity(), mPackageConfigModel.OPEN_ADS_DEFAULT);
                                    }
                                } else {
                                    loadOpenAds(ActivityUtils.getTopActivity(), mPackageConfigModel.OPEN_ADS_TOP);
                                }
                            }, 5000);
                        } else {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    nAppOpenRetryTimes = 0;
                                    if (mPackageConfigModel != null) {
                                        loadOpenAds(ActivityUtils.getTopActivity(), mPackageConfigModel.OPEN_ADS_TOP);
                                    }
                                }
                            }, 60 * 1000);
                        }
                    }
                };
        try {
            // Requested in portrait orientation; exceptions thrown synchronously by load are only
            // printed.
            AppOpenAd.load(
                    activity, szNavId, request,
                    AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, loadCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * No expiry check here; canShowInterstitialAd is the method that applies the 24-hour window.
     * Returns true once show is requested, and the field is cleared later by the dismissal or
     * show-failure callback.
     */
    public boolean showFullAds(Activity activity) {
        if (GlobalSetting.isVip) {
            return false;
        }
        // Nothing full-screen is shown while the application flag reports it is in the background.
        if (PdfApplication.isAppEnterBackground) {
            return false;
        }
        XLog.e("admob interstitial 期望展示");
        if (mInterstitialAd != null) {
            XLog.e("admob interstitial showFullAds");
            mInterstitialAd.setImmersiveMode(false);
            mInterstitialAd.show(activity);
            return true;
        }
        return false;
    }

    /**
     * Saves the listeners for the reward callbacks. A valid held ad is shown at once and true is
     * returned. Otherwise a progress dialog appears, a TOP load is requested, and if the dialog is
     * still up after 10.5 seconds the reward is granted with a local RewardItem; false then means
     * the result arrives later through the listener.
     */
    public boolean showRewardAds(Activity activity, int rewardFrom,
                                 OnUserEarnedRewardListener onUserEarnedRewardListener,
                                 OnRewardClosedListener onRewardClosedListener) {
        if (GlobalSetting.isVip) {
            return false;
        }
        if (PdfApplication.isAppEnterBackground) {
            return false;
        }
        XLog.e("admob reward 期望展示");
        this.rewardFrom = rewardFrom;
        this.onUserEarnedRewardListener = onUserEarnedRewardListener;
        this.onRewardClosedListener = onRewardClosedListener;
        //有广告直接展示
        if (mRewardedAd != null && canShowRewardAd()) {
            XLog.e("admob reward showFullAds");
            showRewardWhenLoaded = false;
            waitShowRewardTime = 0;
            gotRewardEarn = false;
            mRewardedAd.show(activity, onUserEarnedRewardListener);
            return true;
        }

        // 无广告时出loading
        // 如果有进行中，就关闭后重新出
        if (mProgressDlg != null && mProgressDlg.isShowing()) {
            mProgressDlg.closeProgressDlg();
        }
        mProgressDlg = new ProgressDlg(activity);
        mProgressDlg.showDialog(200);
        // Closing the dialog cancels the wait and removes the pending timeout from
        // rewardAdHandler, so nothing is granted after the user dismisses it.
        mProgressDlg.setOnDismissListener(dialog -> {
            XLog.e("admob reward loadingtip 关闭");
            showRewardWhenLoaded = false;
            waitShowRewardTime = 0;
            rewardAdHandler.removeCallbacksAndMessages(null);
        });
        XLog.e("admob reward 已在下载中，侵入监听，下载成功后展示");
        // 标记等待展示，下载成功后自动触发展示
        showRewardWhenLoaded = true;
        waitShowRewardTime = System.currentTimeMillis();
        if (mPackageConfigModel != null) {
            loadRewardAds(activity, mPackageConfigModel.REWARD_TOP_ADS);
        }
        // 如果10.5秒后还没加载完，自动回调奖赏
        rewardAdHandler.postDelayed(() -> {
            if (mProgressDlg != null && mProgressDlg.isShowing()) {
                mProgressDlg.closeProgressDlg();
                ToastUtils.showToast(R.string.no_ads_free_use);
                if (onUserEarnedRewardListener != null) {
                    onUserEarnedRewardListener.onUserEarnedReward(new RewardItem() {
                        @Override
                        public int getAmount() {
                            return 1;
                        }

                        @Override
                        public String getType() {
                            return "self";
                        }
                    });
                }
            }
        }, 10500);
        return false;
    }

    /**
     * Loads the regular interstitial. Every retry and reload uses FULL_TOP_ADS regardless of the
     * adID passed in, so this only affects the first request.
     */
    public void loadInterstitialAds(Activity activity, String adID) {
        if (activity == null || activity.isDestroyed() || !adInitSuccess || isLoadingInterstitialAd) {
            return;
        }
        isLoadingInterstitialAd = true;
        XLog.e("admob interstitial loadInterstitialAds " + adID);
        AdRequest adRequest = new AdRequest.Builder().build();
        FirebaseUtils.logEvent("ADS_MED_INTERSTITIAL_REQ");
        InterstitialAd.load(activity, adID, adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                isLoadingInterstitialAd = false;
                FirebaseUtils.logEvent("ADS_MED_INTERSTITIAL_GET_FAIL", getErrorEventBundle(loadAdError));
                // A failed load also drops any previously held ad, so canShowInterstitialAd
                // reports false until a retry succeeds.
                mInterstitialAd = null;
                XLog.e("admob interstitial onAdFailedToLoad 错误代码" + loadAdError.getCode() + "  广告id：" + adID);
                // Failures 1 and 2 retry after 5 seconds; the third waits 60 seconds and resets
                // the counter.
                nInterstitialRetryTimes++;
                if (nInterstitialRetryTimes >= MAX_RETRY_TIMES) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            nInterstitialRetryTimes = 0;
                            if (mPackageConfigModel != null) {
                                loadInterstitialAds(ActivityUtils.getTopActivity(), mPackageConfigModel.FULL_TOP_ADS);
                            }
                        }
                    }, 60 * 1000);
                } else {
                    handler.postDelayed(() -> loadInterstitialAds(ActivityUtils.getTopActivity(), mPackageConfigModel.FULL_TOP_ADS), 5000);
                }
            }

            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                isLoadingInterstitialAd = false;
                // 上报广告来源
                if (interstitialAd.getResponseInfo() != null) {
                    Bundle bundle = new Bundle();
                    String className = interstitialAd.getResponseInfo().getMediationAdapterClassName();
                    if (!StringUtil.isEmpty(className) && className.contains("AdMobAdapter")) {
                        bundle.putString(FirebaseAnalytics.Param.AD_SOURCE, "admob");
                    } else {
                        bundle.putString(FirebaseAnalytics.Param.AD_SOURCE, "meta");
                    }
                    FirebaseUtils.logEvent("ADS_MED_INTERSTITIAL_GET_OK", bundle);
                }
                // Load time feeds the 24-hour expiry in canShowInterstitialAd.
                interstitialLoadTime = (new Date()).getTime();
                mInterstitialAd = interstitialAd;
                nInterstitialRetryTimes = 0;
                XLog.e("admob interstitial onAdLoaded " + adID);
                mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        super.onAdDismissedFullScreenContent();
                        FirebaseUtils.logEvent("ADS_MED_INTERSTITIAL_CLOSE");
                        // Dismissal stamps lastShowInterstitialTime, drops the used ad, notifies
                        // subscribers through EventBus, then requests the next ad.
                        lastShowInterstitialTime = System.currentTimeMillis();
                        XLog.e("admob interstitial onAdDismissedFullScreenContent " + mInterstitialAd.getAdUnitId());
                        mInterstitialAd = null;
                        EventBus.getDefault().post(new InterstitialAdClosedMsg());
                        loadInterstitialAds(ActivityUtils.getTopActivity(), mPackageConfigModel.FULL_TOP_ADS);
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                        super.onAdFailedToShowFullScreenContent(adError);
                        XLog.e("admob interstitial onAdFailedToShowFullScreenContent " + adID);
                        mInterstitialAd = null;
                        loadInterstitialAds(ActivityUtils.getTopActivity(), mPackageConfigModel.FULL_TOP_ADS);
                    }

                    @Override
                    public void onAdImpression() {
                        super.onAdImpression();
                        XLog.e("admob interstitial onAdImpression " + adID);
                        // mInterstitialAd is still set at impression time because it is cleared
                        // only on dismissal or show failure.
                        if (mInterstitialAd.getResponseInfo() != null) {
                            Bundle bundle = new Bundle();
                            String className = mInterstitialAd.getResponseInfo().getMediationAdapterClassName();
                            if (!StringUtil.isEmpty(className) && className.contains("AdMobAdapter")) {
                                bundle.putString(FirebaseAnalytics.Param.AD_SOURCE, "admob");
                            } else {
                                bundle.putString(FirebaseAnalytics.Param.AD_SOURCE, "meta");
                            }
                            FirebaseUtils.logEvent("ADS_MED_INTERSTITIAL_DISPLAY", bundle);
                       }
                        // Increments the persisted impression count and publishes it as a Firebase
                        // user property.
                        int interTimes = SpUtils.setInterstitialImpressionTimesAdded();
                        FirebaseAnalytics.getInstance(PdfApplication.getContext()).setUserProperty("Ad_Int_HomePL_View", "" + interTimes);
                        XLog.e("UserProperty Ad_Int_HomePL_View: " + interTimes);
                    }
                });
            }
        });
    }

    /**
     * Loads a rewarded ad unless one is in flight or a held ad is still within its 24-hour window.
     */
    public void loadRewardAds(Activity activity, String adID) {
        if (activity == null || activity.isDestroyed() || !adInitSuccess || isLoadingRewardAd) {
            return;
        }
        if(mRewardedAd != null && canShowRewardAd()){
            return;
        }
        isLoadingRewardAd = true;
        XLog.e("admob reward loadRewardAds " + adID);
        AdRequest adRequest = new AdRequest.Builder().build();
        FirebaseUtils.logEvent("ADS_REWARD_REQ");
        RewardedAd.load(activity, adID,
                adRequest, new RewardedAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        isLoadingRewardAd = false;
                        FirebaseUtils.logEvent("ADS_REWARD_GET_FAIL", getErrorEventBundle(loadAdError));
                        // Handle the error.
                        mRewardedAd = null;
                        XLog.e("admob reward onAdFailedToLoad 错误代码" + loadAdError.getCode() + "  广告id：" + adID);
                        nRewardRetryTimes++;
                        if (nRewardRetryTimes >= MAX_RETRY_TIMES) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    nRewardRetryTimes = 0;
                                    if (mPackageConfigModel != null) {
                                        loadRewardAds(ActivityUtils.getTopActivity(), mPackageConfigModel.REWARD_TOP_ADS);
                                    }
                                }
                            }, 60 * 1000);
                        } else {
                            handler.postDelayed(() -> {
                                // No-fill (code 3) moves down a tier: TOP goes to HIGH and any
                                // other unit goes to DEFAULT. Example: TOP fails (count 1), HIGH
                                // fails (count 2), DEFAULT fails (count 3), then the 60-second
                                // cooldown restarts at TOP. Other errors retry TOP.
                                if (3 == loadAdError.getCode()) {
                                    if (mPackageConfigModel.REWARD_TOP_ADS.equals(adID)) {
                                        XLog.e("admob reward top无填充，尝试拉取high");
                                        loadRewardAds(ActivityUtils.getTopActivity(), mPackageConfigModel.REWARD_HIGH_ADS);
                                    } else {
                                        XLog.e("admob reward high无填充，尝试拉取default");
                                        loadRewardAds(ActivityUtils.getTopActivity(), mPackageConfigModel.REWARD_DEFAULT_ADS);
                                    }
                                } else {
                                    loadRewardAds(ActivityUtils.getTopActivity(), mPackageConfigModel.REWARD_TOP_ADS);
                                }
                            }, 5000);
                        }
                    }

                    @Override
                    public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
                        isLoadingRewardAd = false;
                        if (rewardedAd.getResponseInfo() != null) {
                            Bundle bundle = new Bundle();
                            String className = rewardedAd.getResponseInfo().getMediationAdapterClassName();
                            if (!StringUtil.isEmpty(className) && className.contains("AdMobAdapter")) {
                                bundle.putString(FirebaseAnalytics.Param.AD_SOURCE, "admob");
                            } else {
                                bundle.putString(FirebaseAnalytics.Param.AD_SOURCE, "meta");
                            }
                            FirebaseUtils.logEvent("ADS_REWARD_GET_OK", bundle);
                        }
                        rewardLoadTime = (new Date()).getTime();
                        mRewardedAd = rewardedAd;
                        nRewardRetryTimes = 0;
                        XLog.e("admob reward onAdLoaded " + adID);
                        mRewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                super.onAdDismissedFullScreenContent();
                                FirebaseUtils.logEvent("ADS_REWARD_CLOSE");
                                // A dismissal without a recorded reward is logged as a cancel in
                                // addition to the close event.
                                if(!gotRewardEarn){
                                    FirebaseUtils.logEvent("ADS_REWARD_CANCEL");
                                }
                                XLog.e("admob reward onAdDismissedFullScreenContent " + mRewardedAd.getAdUnitId());
                                mRewardedAd = null;
                                // The next ad is requested before the caller's close listener
                                // runs.
                                loadRewardAds(ActivityUtils.getTopActivity(), mPackageConfigModel.REWARD_TOP_ADS);
                                if(onRewardClosedListener != null){
                                    onRewardClosedListener.onCloseReward();
                                }
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                                super.onAdFailedToShowFullScreenContent(adError);
                                XLog.e("admob reward onAdFailedToShowFullScreenContent " + adID);
                                mRewardedAd = null;
                                loadRewardAds(ActivityUtils.getTopActivity(), mPackageConfigModel.REWARD_TOP_ADS);
                            }

                            @Override
                            public void onAdImpression() {
                                super.onAdImpression();
                                XLog.e("admob reward onAdImpression " + adID);
                                if (mRewardedAd.getResponseInfo() != null) {
                                    Bundle bundle = new Bundle();
                                    String className = mRewardedAd.getResponseInfo().getMediationAdapterClassName();
                                    if (!StringUtil.isEmpty(className) && className.contains("AdMobAdapter")) {
                                        bundle.putString(FirebaseAnalytics.Param.AD_SOURCE, "admob");
                                    } else {
                                        bundle.putString(FirebaseAnalytics.Param.AD_SOURCE, "meta");
                                    }
                                    FirebaseUtils.logEvent("ADS_REWARD_DISPLAY", bundle);
                                }
                            }
                        });
                        // A loaded ad ends any waiting dialog, whether or not the ad is shown
                        // below.
                        if (mProgressDlg != null && mProgressDlg.isShowing()) {
                            mProgressDlg.closeProgressDlg();
                        }
                        // 如果有等待展示的，直接展示
                        if (showRewardWhenLoaded) {
                            // Shown automatically only within 10 seconds of the request; the
                            // showRewardAds timeout grants the reward at 10.5 seconds if the
                            // dialog is still up.
                            if(System.currentTimeMillis() - waitShowRewardTime < 10000){
                                XLog.e("admob reward 有等待展示的，下载成功，触发展示");
                                showRewardWhenLoaded = false;
                                waitShowRewardTime = 0;

                                // Without a caller listener, this fallback records the reward in
                                // gotRewardEarn so the dismissal is not logged as a cancel.
                                if (onUserEarnedRewardListener == null) {
                                    onUserEarnedRewardListener = rewardItem -> {
                                        XLog.e("admob reward onUserEarnedReward:  amount:" + rewardItem.getAmount() + "  type:" + rewardItem.getType());
                                        gotRewardEarn = true;
                                    };
                                }
                                gotRewardEarn = false;
                                mRewardedAd.show(ActivityUtils.getTopActivity(), onUserEarnedRewardListener);
                            }
                        }
                    }
                });
    }

    /**
     * Recorded by showRewardAds for each request.
     */
    private int rewardFrom;
    /**
     * Passed to show and replaced by the fallback listener when null.
     */
    private OnUserEarnedRewardListener onUserEarnedRewardListener;
    /**
     * Invoked by the reward dismissal callback after the next load has been requested.
     */
    private OnRewardClosedListener onRewardClosedListener;

    /**
     * Returns true in every case, so canShowStartInterstitial depends only on the held ad and its
     * age.
     */
    public boolean canShowInterstitial() {
        return true;
    }

    /**
     * A held loading-page ad older than 24 hours is dropped and false returned; unlike the other
     * expiry checks no new load is started here.
     */
    public boolean canShowStartInterstitial() {
        boolean start = mStartInterstitialAd != null && canShowInterstitial();
        if (start && !wasLoadTimeLessThanNHoursAgo(startInterstitialLoadTime, 24L)) {
            mStartInterstitialAd = null;
            XLog.e("admob interstitial 启动页 广告超时失效");
            return false;
        }
        return start;
    }

    /**
     * False for VIP users. An ad older than 24 hours, or none ever loaded since the timestamp
     * starts at 0, is dropped and a FULL_TOP_ADS load is requested before returning false.
     */
    public boolean canShowInterstitialAd() {
        if(GlobalSetting.isVip){
            return false;
        }
        if (!wasLoadTimeLessThanNHoursAgo(interstitialLoadTime, 24L)) {
            mInterstitialAd = null;
            if (mPackageConfigModel != null) {
                loadInterstitialAds(ActivityUtils.getTopActivity(), mPackageConfigModel.FULL_TOP_ADS);
            }
            return false;
        }
        return mInterstitialAd != null;
    }

    /**
     * Same as the interstitial check: an expired or never-loaded reward is dropped and TOP is
     * requested; note that loadRewardAds calls this method in its own guard.
     */
    public boolean canShowRewardAd() {
        if(GlobalSetting.isVip){
            return false;
        }
        if (!wasLoadTimeLessThanNHoursAgo(rewardLoadTime, 24L)) {
            mRewardedAd = null;
            XLog.e("admob reward 广告超时失效，重新拉取");
            if (mPackageConfigModel != null) {
                loadRewardAds(ActivityUtils.getTopActivity(), mPackageConfigModel.REWARD_TOP_ADS);
            }
            return false;
        }
        return mRewardedAd != null;
    }

    /**
     * Each call destroys the previous AdView and builds a new one, so any container still holding
     * the old view shows nothing until showBanner attaches the new one. Banner failures are only
     * logged and are not retried here.
     */
    public void loadBanner(Activity activity, String szNavId) {
        if (activity == null || activity.isDestroyed()) {
            return;
        }
        if (!adInitSuccess) {
            return;
        }
        FirebaseUtils.logEvent("ADS_MED_BANNER_REQ");
        if (bannerAdView != null) {
            // 将原来的销毁
            bannerAdView.destroy();
        }
        bannerAdView = new AdView(activity);
        bannerAdView.setAdUnitId(szNavId);
        AdRequest adRequest = new AdRequest.Builder().build();
        // The size is the anchored adaptive size for the current screen width, the same one
        // initBannerHeight caches.
        AdSize adSize = getAdSize(activity);
        bannerAdView.setAdSize(adSize);
        bannerAdView.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                // Code to be executed when the user clicks on an ad.
                super.onAdClicked();
            }

            @Override
            public void onAdClosed() {
                // Code to be executed when the user is about to return
                // to the app after tapping on an ad.
                super.onAdClosed();
                XLog.e("admob banner onAdClosed " + szNavId);
                FirebaseUtils.logEvent("ADS_MED_BANNER_CLOSE");
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                // Code to be executed when an ad request fails.
                super.onAdFailedToLoad(adError);
                XLog.e("admob banner 下载失败 " + adError.getCode() + "  广告id：" + szNavId);
                FirebaseUtils.logEvent("ADS_MED_BANNER_GET_FAIL", getErrorEventBundle(adError));

            }

            @Override
            public void onAdImpression() {
                // Code to be executed when an impression is recorded
                // for an ad.
                super.onAdImpression();
                XLog.e("admob banner 展示回调 onAdImpression " + szNavId);
                if (bannerAdView.getResponseInfo() != null) {
                    Bundle bundle = new Bundle();
                    String className = bannerAdView.getResponseInfo().getMediationAdapterClassName();
                    if (!StringUtil.isEmpty(className) && className.contains("AdMobAdapter")) {
                        bundle.putString(FirebaseAnalytics.Param.AD_SOURCE, "admob");
                    } else {
                        bundle.putString(FirebaseAnalytics.Param.AD_SOURCE, "meta");
                    }
                    FirebaseUtils.logEvent("ADS_MED_BANNER_DISPLAY", bundle);
                }
                Activity topActivity = ActivityUtils.getTopActivity();
                // The impression count is published only when a live top activity can provide a
                // context for Firebase Analytics.
                if (topActivity != null && !topActivity.isDestroyed() && !topActivity.isFinishing()) {
                    int bannerTimes = SpUtils.setBannerImpressionTimesAdded();
                    FirebaseAnalytics.getInstance(topActivity).setUserProperty("Ad_Banner_View", "" + bannerTimes);
                    XLog.e("UserProperty Ad_Banner_View: " + bannerTimes);
                }
            }

            @Override
            public void onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                super.onAdLoaded();
                XLog.e("admob banner 下载成功 " + szNavId);
                bannerLoadSuccess = true;
                if (bannerAdView.getResponseInfo() != null) {
                    Bundle bundle = new Bundle();
                    String className = bannerAdView.getResponseInfo().getMediationAdapterClassName();
                    if (!StringUtil.isEmpty(className) && className.contains("AdMobAdapter")) {
                        bundle.putString(FirebaseAnalytics.Param.AD_SOURCE, "admob");
                    } else {
                        bundle.putString(FirebaseAnalytics.Param.AD_SOURCE, "meta");
                    }
                    FirebaseUtils.logEvent("ADS_MED_BANNER_GET_OK", bundle);
                }
                mBannerRetryTimes = 0;
                // Subscribers receive BannerLoadSuccessMsg so screens that got false from
                // showBanner can attach the banner now.
                EventBus.getDefault().post(new BannerLoadSuccessMsg());
            }
        });
        bannerAdView.loadAd(adRequest);
        XLog.e("admob banner loadBanner " + szNavId);
    }

    public void closeBanner() {
    }

    /**
     * Pauses the shared banner; showBanner and resumeBanner resume it.
     */
    public void pauseBanner() {
        if (bannerAdView != null) {
            bannerAdView.pause();
        }
    }

    public void resumeBanner() {
        if (bannerAdView != null) {
            bannerAdView.resume();
        }
    }

    /**
     * After release, showBanner finds no view and starts a fresh load.
     */
    public void releaseBanner() {
        if (bannerAdView != null) {
            bannerAdView.destroy();
            bannerAdView = null;
            bannerLoadSuccess = false;
            XLog.e("admob banner 销毁banner");
        }
    }

    /**
     * Loads the loading-page interstitial. The callback is passed on to every retry and to the
     * reload after dismissal, so onLoaded runs for each later successful load too.
     */
    public void loadStartInterstitialAds(Activity activity, String adID, IOnAdsLoadCallback onAdsLoadCallback) {
        if (activity == null || activity.isDestroyed() || !adInitSuccess || isLoadingStartInterstitialAd) {
            return;
        }
        isLoadingStartInterstitialAd = true;
        XLog.e("admob interstitial 启动页 loadStartInterstitialAds " + adID);
        AdRequest adRequest = new AdRequest.Builder().build();
        FirebaseUtils.logEvent("ADS_MED_LOADINGPAGE_REQ");
        InterstitialAd.load(activity, adID, adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                XLog.e("admob interstitial 启动页 onAdLoaded " + adID);
                isLoadingStartInterstitialAd = false;
                // 上报广告来源
                if (interstitialAd.getResponseInfo() != null) {
                    Bundle bundle = new Bundle();
                    String className = interstitialAd.getResponseInfo().getMediationAdapterClassName();
                    if (!StringUtil.isEmpty(className) && className.contains("AdMobAdapter")) {
                        bundle.putString(FirebaseAnalytics.Param.AD_SOURCE, "admob");
                    } else {
                        bundle.putString(FirebaseAnalytics.Param.AD_SOURCE, "meta");
                    }
                    FirebaseUtils.logEvent("ADS_MED_LOADINGPAGE_GET_OK", bundle);
                }
                // Load time feeds the 24-hour check in canShowStartInterstitial.
                startInterstitialLoadTime = (new Date()).getTime();
                mStartInterstitialAd = interstitialAd;
                nStartInterstitialRetryTimes = 0;
                mStartInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        super.onAdDismissedFullScreenContent();
                        FirebaseUtils.logEvent("ADS_MED_LOADINGPAGE_CLOSE");
                        // Shares lastShowInterstitialTime with the regular interstitial and the
                        // app-open ad.
                        lastShowInterstitialTime = System.currentTimeMillis();
                        XLog.e("admob interstitial 启动页 onAdDismissedFullScreenContent " + mStartInterstitialAd.getAdUnitId());
                        mStartInterstitialAd = null;
                        EventBus.getDefault().post(new StartInterstitialClosedMsg());
                        // The reload after dismissal uses FULL_TOP_ADS_START, whatever unit was
                        // first passed in.
                        loadStartInterstitialAds(ActivityUtils.getTopActivity(), mPackageConfigModel.FULL_TOP_ADS_START, onAdsLoadCallback);
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                        super.onAdFailedToShowFullScreenContent(adError);
                        mStartInterstitialAd = null;
                        XLog.e("admob interstitial 启动页 onAdFailedToShowFullScreenContent " + adError.getCode());
                    }

                    @Override
                    public void onAdImpression() {
                        super.onAdImpression();
                        XLog.e("admob interstitial 启动页 onAdImpression " + adID);
                        if (mStartInterstitialAd.getResponseInfo() != null) {
                            Bundle bundle = new Bundle();
                            String className = mStartInterstitialAd.getResponseInfo().getMediationAdapterClassName();
                            if (!StringUtil.isEmpty(className) && className.contains("AdMobAdapter")) {
                                bundle.putString(FirebaseAnalytics.Param.AD_SOURCE, "admob");
                            } else {
                                bundle.putString(FirebaseAnalytics.Param.AD_SOURCE, "meta");
                            }
                            FirebaseUtils.logEvent("ADS_MED_LOADINGPAGE_DISPLAY", bundle);
                        }
                        // Loading-page impressions are counted separately from regular
                        // interstitial impressions.
                        int interTimes = SpUtils.setInterstitialLoadingPageImpressionTimesAdded();
                        FirebaseAnalytics.getInstance(PdfApplication.getContext()).setUserProperty("Ad_Int_LoadingPage_View", "" + interTimes);
                        XLog.e("UserProperty Ad_Int_LoadingPage_View: " + interTimes);
                    }
                });
                if (onAdsLoadCallback != null) {
                    onAdsLoadCallback.onLoaded();
                }
            }


            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                isLoadingStartInterstitialAd = false;
                FirebaseUtils.logEvent("ADS_MED_LOADINGPAGE_GET_FAIL", getErrorEventBundle(loadAdError));
                // Handle the error
                mStartInterstitialAd = null;
                XLog.e("admob interstitial 启动页 onAdFailedToLoad " + loadAdError.getCode());
                nStartInterstitialRetryTimes++;
                // Failures 1 and 2 retry after 5 seconds; the third waits 60 seconds and resets
                // the counter.
                if (nStartInterstitialRetryTimes >= MAX_RETRY_TIMES) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            nStartInterstitialRetryTimes = 0;
                            if (mPackageConfigModel != null) {
                                loadStartInterstitialAds(ActivityUtils.getTopActivity(), mPackageConfigModel.FULL_TOP_ADS_START, onAdsLoadCallback);
                            }
                        }
                    }, 60 * 1000);
                } else {
                    handler.postDelayed(() -> loadStartInterstitialAds(ActivityUtils.getTopActivity(), mPackageConfigModel.FULL_TOP_ADS_START, onAdsLoadCallback), 5000);
                }
            }
        });
    }

    /**
     * No expiry check here; canShowStartInterstitial applies the 24-hour rule and drops a stale
     * ad.
     */
    public void showStartInterstitialAd(Activity activity) {
        if (mStartInterstitialAd != null) {
            mStartInterstitialAd.show(activity);
        }
    }

    /**
     * Callback for loading-page interstitial loads.
     */
    public interface IOnAdsLoadCallback {
        void onLoaded();

        void onFail();
    }

    /**
     * Called on later launches once the SDK is ready, before the preload chain starts.
     */
    public interface AdmobMediationInitCallback {
        void onInitSuccess();
    }

    /**
     * 获取banner 宽高
     */
    private AdSize getAdSize(Activity activity) {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = activity.getWindowManager().getDefaultDisplay();
        // Width in dp is pixel width divided by density: 1080 px at density 2.625 gives 411 dp,
        // which is passed to the adaptive banner size for the current orientation.
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }

    /**
     * Waiting dialog shown by showRewardAds and closed by the rewarded load callback or the
     * 10.5-second timeout.
     */
    protected ProgressDlg mProgressDlg;

    /**
     * Compares elapsed milliseconds with hours times 3,600,000. Example: numHours 4 allows
     * 14,400,000 ms; a startTime of 0 gives a difference far larger, so the result is false.
     */
    private boolean wasLoadTimeLessThanNHoursAgo(long startTime, long numHours) {
        Date dateNow = new Date();
        long dateDifference = dateNow.getTime() - startTime;
        long numMilliSecondsPerHour = 3600000;
        return (dateDifference < (numMilliSecondsPerHour * numHours));
    }

    /**
     * Sets the view's height to the cached banner height, 0 until initBannerHeight has run; the
     * view must already have layout params.
     */
    public void resetLoadingTipSize(View loadingTIp) {
        int nHeight = (int) CacheDoubleUtils.getInstance().getSerializable(BANNER_HEIGHT, 0);
        ViewGroup.LayoutParams params = loadingTIp.getLayoutParams();
        params.height = nHeight;
        loadingTIp.setLayoutParams(params);
    }

    /**
     * When no valid ad is held, the listener gets onShowAdPre(false) and a TOP load is requested.
     * Otherwise it gets onShowAdPre(true), and after a 1-second delay onShowAd is called and the
     * ad shown. Dismissal reloads TOP; show failure reloads the unit that failed; both call
     * onShowAdComplete.
     */
    public void showOpenAdIfAvailable(
            final Activity activity,
            final OnShowAdCompleteListener onShowAdCompleteListener) {
        // 没有开屏广告的情况
        if (!isAdAvailable()) {
            if (onShowAdCompleteListener != null) {
                onShowAdCompleteListener.onShowAdPre(false);
            }
            if (mPackageConfigModel != null) {
                loadOpenAds(activity, mPackageConfigModel.OPEN_ADS_TOP);
            }
            return;
        }

        // 广告正在播放时不触发、对象为空时不触发
        if (mIsAppOpenAdShowing || appOpenAd == null) {
            return;
        }

        if (onShowAdCompleteListener != null) {
            onShowAdCompleteListener.onShowAdPre(true);
        }
        mIsAppOpenAdShowing = true;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                // During the 1-second delay the activity may have been destroyed or the ad
                // cleared; the showing flag is reset so later calls are not blocked.
                if (activity == null || activity.isDestroyed()) {
                    mIsAppOpenAdShowing = false;
                    return;
                }
                if(appOpenAd == null) {
                    mIsAppOpenAdShowing = false;
                    return;
                }

                if (onShowAdCompleteListener != null) {
                    onShowAdCompleteListener.onShowAd();
                }

                // Set the fullscreen callback.
                FullScreenContentCallback fullScreenContentCallback =
                        new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                FirebaseUtils.logEvent(activity, "ADS_APPOPEN_CLOSE");
                                XLog.e("admob open onAdDismissedFullScreenContent");
                                // App-open dismissal updates the same timestamp as the
                                // interstitials.
                                lastShowInterstitialTime = System.currentTimeMillis();
                                mIsAppOpenAdShowing = false;
                                appOpenAd = null;
                                if (onShowAdCompleteListener != null) {
                                    onShowAdCompleteListener.onShowAdComplete();
                                }
                                loadOpenAds(ActivityUtils.getTopActivity(), mPackageConfigModel.OPEN_ADS_TOP);
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                super.onAdFailedToShowFullScreenContent(adError);
                                XLog.e("admob open onAdFailedToShowFullScreenContent");
                                appOpenAd = null;
                                mIsAppOpenAdShowing = false;
                                if (onShowAdCompleteListener != null) {
                                    onShowAdCompleteListener.onShowAdComplete();
                                }
                                loadOpenAds(ActivityUtils.getTopActivity(), szOpenAdsId);
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                XLog.e("admob open onAdShowedFullScreenContent");
                                mIsAppOpenAdShowing = true;
                                FirebaseUtils.logEvent(activity, "ADS_APPOPEN_DISPLAY");
                                int appOpenTimes = SpUtils.setAppOpenImpressionTimesAdded();
                                FirebaseAnalytics.getInstance(activity).setUserProperty("Ad_AppOpen_View", "" + appOpenTimes);
                                XLog.e("UserProperty Ad_AppOpen_View: " + appOpenTimes);
                            }
                        };
                appOpenAd.setFullScreenContentCallback(fullScreenContentCallback);
                // Already set when the show was scheduled, so calls arriving after that point return
                // early until dismissal or failure clears the flag.
                mIsAppOpenAdShowing = true;
                appOpenAd.show(activity);
            }
        }, 1000);
    }

    /**
     * Both loadOpenAds and showOpenAdIfAvailable gate on this, so a VIP user never gets an
     * app-open show while a load can still be requested.
     */
    private boolean isAdAvailable() {
        if(GlobalSetting.isVip){
            return false;
        }
        // 开屏广告加载后4小时内有效
        return appOpenAd != null && wasLoadTimeLessThanNHoursAgo(openAdLoadTime, 4);
    }

    /**
     * Interface definition for a callback to be invoked when an app open ad is complete.
     */
    public interface OnShowAdCompleteListener {
        /**
         * Called inside the delayed runnable just before show, only when the activity and ad still
         * exist.
         */
        void onShowAd();

        /**
         * Called on dismissal and on show failure, after the ad and showing flag have been
         * cleared.
         */
        void onShowAdComplete();

        /**
         * Called synchronously by showOpenAdIfAvailable: false when no valid ad is held, true when
         * a show has been scheduled; not called when a show is already in progress.
         */
        void onShowAdPre(boolean show);
    }

    /**
     * Notified when a shown rewarded ad is dismissed, whether or not the reward was earned.
     */
    public interface OnRewardClosedListener {
        void onCloseReward();
    }

    /**
     * Kept apart from handler so the dialog's dismiss listener can clear all its callbacks,
     * cancelling only the reward timeout and leaving scheduled ad retries in place.
     */
    private Handler rewardAdHandler = new Handler();
}
