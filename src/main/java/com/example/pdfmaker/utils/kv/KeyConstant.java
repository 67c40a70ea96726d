/*
 * Holds string keys for launch statistics, ad placements and subscription pages. Each value
 * repeats its constant's name, so unique names give unique keys. Changing a value, rather than
 * only the name, makes later lookups use a different string than anything written earlier.
 */
package com.example.pdfmaker.utils.kv;

public class KeyConstant {

    /**
     * 要保证 每一个key 都是唯一的
     */
    //APP打开次数
    public static final String APP_LAUNCH_TIMES = "APP_LAUNCH_TIMES";
    //APP打开天数
    public static final String APP_LAUNCH_DAYS = "APP_LAUNCH_DAYS";
    //APP上次打开时间戳
    public static final String APP_LAST_OPEN_DAY = "APP_LAST_OPEN_DAY";

    /**
     * 广告位
     */
    public static final String AD_INT_LOADINGPAGE_VIEW = "AD_INT_LOADINGPAGE_VIEW";//开启页插页广告
    public static final String AD_APPOPEN_VIEW = "AD_APPOPEN_VIEW";//开启页
    public static final String AD_INT_HOMEPL_VIEW = "AD_INT_HOMEPL_VIEW";//转pdf图片和合并pdf页面点击返回时插页广告
    public static final String AD_NATIVE_EXIT_VIEW = "AD_NATIVE_EXIT_VIEW";//APP退出弹框原生广告
    public static final String AD_BANNER_VIEW = "AD_BANNER_VIEW";

    //内购订阅页Key值
    public static final String PAGE_PAGELIST_VIEW = "PAGE_PAGELIST_VIEW";//完成页Key
    public static final String PAGE_VIP_VIEW = "PAGE_VIP_VIEW";//主页Key
}
