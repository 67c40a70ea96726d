/*
 * Stores a chosen language code in the default shared preferences and applies it to the JVM
 * default locale and to a context's resource configuration. An empty stored code keeps the system
 * language. A saved code takes effect only when setCurrentLocale is called afterwards.
 */
package com.example.pdfmaker.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.example.pdfmaker.PdfApplication;

import java.util.Locale;

public class LocaleUtils {
    final static String KEY_LANG_CODE = "KEY_LANG_CODE";


    public static String getSystemLangCode() {
        String szSystemLangCode = "";
        Context context = PdfApplication.getContext();
        if (context != null) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            // Returns "" when nothing is saved or the application context is null.
            szSystemLangCode = sharedPreferences.getString(KEY_LANG_CODE, "");
        }

        return szSystemLangCode;
    }

    public static void setCurrentLocale(Context context) {
        String szSystemLangCode = getSystemLangCode();
        if (TextUtils.isEmpty(szSystemLangCode)) {
            // 默认跟随系统语言
            return;
        }

        Locale locale = new Locale(szSystemLangCode);

        // "zh" becomes Locale.SIMPLIFIED_CHINESE; every other code, e.g. "es", stays a
        // language-only Locale built above.
        if ("zh".equals(szSystemLangCode)) {
            // 简体中文
            locale = Locale.SIMPLIFIED_CHINESE;
        } else if ("es".equals(szSystemLangCode)) {
            // 西班牙语

        }

        Locale.setDefault(locale);
        Configuration config = context.getResources().getConfiguration();
        config.locale = locale;
        // Only the resources of the given context are updated, besides the JVM-wide default set
        // above.
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    }

    /**
     * 设置本地化语言代码
     *
     * @param langcode 语言代码
     */
    public static void setSystemLangCode(String langcode) {
        Context context = PdfApplication.getContext();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes the preference before returning.
        sharedPreferences.edit().putString(KEY_LANG_CODE, langcode).commit();
    }

}
