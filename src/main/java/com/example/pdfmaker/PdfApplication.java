/*
 * Sets up the app process when it starts: libraries needed in every process, then analytics,
 * remote-config A/B tests, install-version and country reporting in the main process only.
 * onCreate picks the path by process name and falls back to running both when the name is unknown
 * or the lookup throws. A lifecycle callback counts started activities to tell foreground from
 * background. Coming back to the foreground can open the PIN screen and an open ad. Other classes
 * read that state through public static fields.
 */
package com.example.pdfmaker;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.ProcessUtils;
import com.blankj.utilcode.util.ThreadUtils;
import com.blankj.utilcode.util.Utils;
import com.elvishew.xlog.XLog;
import com.example.pdfmaker.activity.AppLockPinActivity;
import com.example.pdfmaker.activity.ControlTestActivity;
import com.example.pdfmaker.common.StringUtil;
import com.example.pdfmaker.pay.BillingSubscribe;
import com.example.pdfmaker.pay.SubscribeJsonUtils;
import com.example.pdfmaker.service.DBService;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.GlobalSetting;
import com.example.pdfmaker.utils.GoogleAdsUtils;
import com.example.pdfmaker.utils.LocaleUtils;
import com.example.pdfmaker.utils.Logger;
import com.example.pdfmaker.utils.RichCountryUtils;
import com.example.pdfmaker.utils.SpUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.utils.XLogManager;
import com.example.pdfmaker.utils.kv.KVUtils;
import com.example.pdfmaker.view.OpenAdLoadingTipDialog;
import com.example.pdfmaker.vo.ConstValue;
import com.example.pdfmaker.vo.ImageFile;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.liulishuo.filedownloader.FileDownloader;

import java.util.ArrayList;
import java.util.Locale;

import org.xutils.x;

public class PdfApplication extends Application {
    /**
     * Assigned in onCreate before any initialisation runs, so getContext returns null only before
     * onCreate.
     */
    private static Context mCtx;              //全局上下文
    private static PdfApplication mPdfApp;      //PdfApplication 类变量

    /**
     * Set to true each time the started-activity count rises to 1; nothing in this class sets it
     * back to false.
     */
    public static boolean appForegroundFlag_HomeAd = false;

    // 图片文件列表
    public static ArrayList<ImageFile> mImageList;
    public static ArrayList<ImageFile> mSelectImageList;

    /**
     * Created in initAll, so it is null until onCreate has run initAll.
     */
    public static BillingSubscribe mBillingSubscribe = null;
    /**
     * Activities started but not yet stopped; zero means no activity is visible and the app is in
     * the background.
     */
    int nActivityCount = 0;
    /**
     * True from onCreate until an activity that is not finishing starts, and again whenever the
     * count drops to zero; read by the app-lock check in onActivityStarted.
     */
    public static boolean isAppEnterBackground = false;
    /**
     * Set to true alongside isAppEnterBackground when the count reaches zero; nothing in this
     * class resets it.
     */
    public static boolean isAppEnterBackground_Shared = false;
    /**
     * Updated on every resume, so it holds the most recently resumed activity.
     */
    public static Activity mActivityCurrent = null;

    /**
     * Returns the application context stored in onCreate.
     */
    public static Context getContext() {
        return mCtx;
    }

    /**
     * Runs in every process. BillingSubscribe is built from mCtx, so onCreate must assign mCtx
     * before calling this.
     */
    private void initAll() {
        //日志初始化
        XLogManager.init(this);

        // 初始化MMKV
        KVUtils.initialize(this);

        //初始化xUtils3数据库
        x.Ext.init(this);

        // Initialises the utilcode library; ThreadUtils and ActivityUtils, used later in
        // initSingle and the lifecycle callback, depend on it.
        Utils.init(this);

        //初始化下载组件  FileDownloader
        FileDownloader.setup(this);

        //初始化支付订阅功能
        mBillingSubscribe = BillingSubscribe.sharedInstance(mCtx);
        mBillingSubscribe.initBillingManager(true);

        LocaleUtils.setCurrentLocale(this);
    }

    /**
     * Fallback used when the process name is empty or cannot be read: the process is treated as
     * the main one and gets both setups.
     */
    private void initApp() {
        initAll();
        initSingle();
    }

    /**
     * Main-process setup. It runs after initAll, so logging, key-value storage and utilcode are
     * already available.
     */
    private void initSingle() {
        LifecycleMonitorUtils.init(this);

        // Firebase must be initialised before the Analytics and Remote Config calls below.
        FirebaseApp.initializeApp(this);

        //默认设置
        FirebaseAnalytics.getInstance(mCtx).setUserProperty("ABTEST_BIDDING_GROUP", "B");
        SpUtils.setTopBannerAB(1);
        // Runs off the main thread, so code that reads GlobalSetting.isVip before this task
        // finishes still sees its earlier value.
        ThreadUtils.executeByCpu(new Utils.Task<Integer>(null) {
            @Override
            public Integer doInBackground() {
                //新增订阅
                DBService.getInstance();
                boolean isVip1 = SubscribeJsonUtils.isSubscribeSuccess(mCtx);
                boolean isVip2 = SpUtils.getVipTest();
                // VIP if either a stored subscription succeeded or the test flag is set.
                GlobalSetting.isVip = isVip1 || isVip2;
                // The returned value is not used by anyone.
                return 1;
            }
        });
        //默认设置
        SpUtils.setVIPAB(1);

        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // Within an hour of the last fetch, fetchAndActivate reuses cached values instead of
        // hitting the network.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600)
                .build();
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
        mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        // The listener runs whether or not the fetch succeeded; on failure getLong returns the
        // last activated value or the XML default.
        mFirebaseRemoteConfig.fetchAndActivate()
                .addOnCompleteListener(task -> {
                    long cfs5 = FirebaseRemoteConfig.getInstance().getLong("rewardad_remove_watermark_test");
                    SpUtils.setRewardAdRemoveWMAB(cfs5);
                    // 判断是否已经上报AB分组
                    if (!SpUtils.hasLogEventRewardAdRemoveWMAB()) {
                        // 标记已经上报了用户分组信息
                        SpUtils.setLogEventRewardAdRemoveWMABDone();
                        // 延迟，以便获取：国家和富国信息
                        int delayMinute = 100;
                        // The status becomes known only after initRichStatus runs further down
                        // this method or on an earlier launch.
                        if (RichCountryUtils.getInstance().hasInitRichCountry()) {
                            delayMinute = 10;
                        }
                        // The "reported" flag is set before posting, so the group event is sent at
                        // most once per install.
                        ThreadUtils.getMainHandler().postDelayed(() -> {
                            if (!RichCountryUtils.getInstance().isRichCountry()) {
                                XLog.e("低净值国家");

                                if (SpUtils.isRewardAdRemoveWMABAdTest()) {
                                    // 0、A 广告
                                    FirebaseUtils.logEvent("ABT_WATERMARK_A_INIT_OK");
                                } else {
                                    // 0、C 广告
                                    FirebaseUtils.logEvent("ABT_WATERMARK_CON_INIT_OK");
                                }
                            } else {
                                // Users in rich countries are moved out of the test by storing -1
                                // as their group.
                                SpUtils.setRewardAdRemoveWMAB(-1);
                            }
                        }, delayMinute);
                    }
                });

        //记录用户第一次安装的版本
        String installVersion = SpUtils.getFirstInstallVersion();
        String nowVsersion = Utility.getAppVersion(this);
        // On the very first launch there is no stored version yet, so the current one is saved and
        // read back, which makes both values equal.
        if (Utility.isNullOrEmpty(installVersion)) {
            SpUtils.saveFirstInstallVersion();
            installVersion = SpUtils.getFirstInstallVersion();
        }
        // Differing values mean the app was installed at an older version and later updated; the
        // user properties are then set only once, guarded by the saved-current-version flag.
        if (!installVersion.equals(nowVsersion)) {
            //不一样说明是老用户
            if (!SpUtils.getSaveCurrentVersion()) {
                //上报
                FirebaseAnalytics.getInstance(mCtx).setUserProperty("Firstinstall_app_version", SpUtils.getFirstInstallVersion());
                FirebaseAnalytics.getInstance(mCtx).setUserProperty("Current_app_version", nowVsersion);
                SpUtils.saveCurrentVersion();
            }
        }
        //新增获取国家信息
        Locale locale = Locale.getDefault();
        // Country detection and the region events run only while the rich-country status has not
        // been initialised.
        if (!RichCountryUtils.getInstance().hasInitRichCountry()) {
            // On this path the last interstitial time is set to now.
            GoogleAdsUtils.getInstance().lastShowInterstitialTime = System.currentTimeMillis();

            String country = getResources().getConfiguration().locale.getCountry();
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            String cc1 = telephonyManager.getNetworkCountryIso();
            String cc2 = telephonyManager.getSimCountryIso();
            // 优先 SIM 国家，其次网络国家，最后系统语言区域
            String countryid;
            // Example: SIM ISO empty, network ISO "de" → countryid is "de"; if both are empty the
            // locale's country is used.
            if (!StringUtil.isEmpty(cc2)) {
                countryid = cc2;
            } else if (!StringUtil.isEmpty(cc1)) {
                countryid = cc1;
            } else {
                countryid = country;
            }
            FirebaseUtils.logEvent("REGION_COUNTRYID_GET_OK");
            // initRichStatus must run before isRichCountry below so that the events report the
            // fresh result.
            RichCountryUtils.getInstance().initRichStatus(mPdfApp, countryid);
            {
                Bundle bundle = new Bundle();
                bundle.putString("countryid", countryid);
                boolean richCountry = false;
                if (RichCountryUtils.getInstance().isRichCountry()) {
                    FirebaseUtils.logEvent("REGION_RICHCOUNTRY_TRUE", bundle);
                    richCountry = true;
                } else {
                    FirebaseUtils.logEvent("REGION_RICHCOUNTRY_FALSE", bundle);
                }
                // newFirstOpen
                if (SpUtils.getAppLaunchTime() == 0) {
                    // A fresh bundle is used, so NEW_FIRST_OPEN does not carry the countryid key.
                    bundle = new Bundle();
                    bundle.putString("operating_system", "android");
                    bundle.putString("system_verson", Build.VERSION.RELEASE);
                    bundle.putString("native_language", locale.getLanguage());
                    // Screen size is reported as width*height in pixels, e.g. "1080*2340".
                    bundle.putString("screen_size", getResources().getDisplayMetrics().widthPixels + "*" + getResources().getDisplayMetrics().heightPixels);

                    bundle.putString("country", country);
                    bundle.putString("country1", cc1);
                    bundle.putString("country2", cc2);
                    //是否富国
                    FirebaseAnalytics.getInstance(mCtx).setUserProperty("RichCountry", richCountry ? "True_RICHCOUNTRY" : "False_RICHCOUNTRY");
                    FirebaseUtils.logEvent("NEW_FIRST_OPEN", bundle);

                    GlobalSetting.isFirstShowFullAds = true;
                }
            }
        }
        //日活统计
        SpUtils.setAppLaunchTimeAdded();
        // The user GUID is created once and kept for later starts.
        if (Utility.isNullOrEmpty(SpUtils.getAppUserGUID())) {
            SpUtils.setAppUserGUID();
        }
        //初始化边框和压缩参数
        ConstValue.BITMAP_RECT_OFFSET_VALUE = -ControlTestActivity.getImageInner();
        ConstValue.BITMAP_COMPRESS_QUALITY = ControlTestActivity.getImageQuality();

        //监听
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
                // Only the first activity in the process is recorded; a non-null bundle means it
                // was recreated from saved state.
                if (firstActivityCreated) {
                    return;
                }

                firstActivityCreated = true;
                hasSavedState = bundle != null;
            }

            @Override
            public void onActivityStarted(Activity activity) {
                //App切换到前台
                if (isAppEnterBackground && SpUtils.getUserAppLock() && !activity.isFinishing()) {
                    //App切换到前台     -- 跳转到PIN输入页面，进行验证输入
                    AppLockPinActivity.navThis(activity, 2);
                }
                nActivityCount ++;
                // The app-lock check above must read isAppEnterBackground before it is cleared
                // here. A finishing screen (StartActivity) leaves it to the screen it opens.
                isAppEnterBackground = isAppEnterBackground && activity.isFinishing();
                // A count of exactly 1 means the app has just gone from no visible activity to
                // one.
                if (nActivityCount == 1) {
                    //前台
                    if (firstInForHot) {
                        firstInForHot = false;
                    } else {
                        // Skips a foreground entry within 100 ms of a logged warm start, since
                        // that is the same launch; warmStartTime of 0 never blocks the event.
                        if (Math.abs(System.currentTimeMillis() - warmStartTime) > 100) {
                            FirebaseUtils.logEvent("APP_LAUNCH_HOT");
                        }
                    }
                    //App切换到前台     提示广告
                    appForegroundFlag_HomeAd = true;
                    Activity topActivity = ActivityUtils.getTopActivity();
                    if (topActivity != null && !topActivity.isDestroyed() && !topActivity.isFinishing()) {
                        String actName = topActivity.getClass().getName();

                        // No open ad is shown over a screen whose class name contains
                        // StartActivity.
                        if (!StringUtil.isEmpty(actName) && !actName.contains("StartActivity")) {
                            // A one-element array lets the anonymous listener replace and dismiss
                            // the dialog it created.
                            final OpenAdLoadingTipDialog[] mProgressDlg = {null};
                            //统一加载
                            GoogleAdsUtils.getInstance().showOpenAdIfAvailable(topActivity, new GoogleAdsUtils.OnShowAdCompleteListener() {
                                @Override
                                public void onShowAdPre(boolean showedAD) {
                                    if (showedAD) {
                                        //关闭之前
                                        if (mProgressDlg[0] != null && mProgressDlg[0].isShowing()) {
                                            mProgressDlg[0].dismiss();
                                        }
                                        //重新加载对话框
                                        mProgressDlg[0] = new OpenAdLoadingTipDialog(activity);
                                        mProgressDlg[0].showDialogView();
                                    }
                                }

                                @Override
                                public void onShowAd() {
                                }

                                @Override
                                public void onShowAdComplete() {
                                    XLog.e("admob open onShowAdComplete");
                                    //关闭对话框
                                    if (mProgressDlg[0] != null && mProgressDlg[0].isShowing()) {
                                        mProgressDlg[0].dismiss();
                                    }
                                }
                            });
                        }
                    }
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                mActivityCurrent = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Reaching zero marks the move to the background that the next onActivityStarted
                // checks for the app lock.
                nActivityCount --;
                if (nActivityCount == 0) {
                    //后台
                    isAppEnterBackground = true;
                    isAppEnterBackground_Shared = true;
                    XLog.e("app 从前台切换到后台");
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });

        // Runs on a later main-thread message; if no activity has been created by then, neither
        // warm nor cold start is logged.
        ThreadUtils.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (firstActivityCreated) {
                    if (hasSavedState) {
                        XLog.e("app 温启动");
                        FirebaseUtils.logEvent("APP_LAUCH_WARM");
                        // Stored so the next foreground entry can tell this launch apart from a
                        // hot start.
                        warmStartTime = System.currentTimeMillis();
                    } else {
                        XLog.e("app 冷启动");
                    }
                }
            }
        });
    }

    /**
     * Returns null if called before onCreate.
     */
    public static PdfApplication sharedInstance() {
        return mPdfApp;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Recorded before onCreate, so it marks the earliest point of process start this class
        // sees.
        startTime = System.currentTimeMillis();
    }

    private long startTime = 0;

    public long getStartTime() {
        return startTime;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mPdfApp = this;
        mCtx = this;

        // Set before any activity starts so the first foreground entry is not reported as hot.
        firstInForHot = true;
        // A new process starts as a return from the background does: the app lock asks for the PIN.
        isAppEnterBackground = true;
        try {
            // Non-main processes, whose names differ from the package name, get only initAll.
            String processName = ProcessUtils.getCurrentProcessName();
            Logger.e("currentProcessName: " + processName);
            if (!TextUtils.isEmpty(processName)) {
                initAll();
                /** 通过包名判断是否是主进程，主进程初始化内容*/
                if (getPackageName().equals(processName)) {
                    initSingle();
                }
            } else {
                initApp();
            }
        } catch (Exception ex) {
            // Any exception during the name lookup or initialisation falls back to full
            // initialisation, which runs initAll again.
            initApp();
        }
    }

    //打点
    private boolean firstActivityCreated = false;
    private boolean hasSavedState = false;
    /**
     * True only until the first foreground entry after process start.
     */
    private boolean firstInForHot = false;

    /**
     * Remote Config
     */
    FirebaseRemoteConfig mFirebaseRemoteConfig;

    /**
     * Time of the logged warm start; stays 0 when the launch was cold.
     */
    public long warmStartTime = 0;

}
