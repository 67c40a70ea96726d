/*
 * Keeps a cached flag saying whether the user's country or area is in the resource list of rich
 * regions, plus a flag recording that initialization has happened. One lazily created instance
 * reads and writes both through CacheDoubleUtils.
 */
package com.example.pdfmaker.utils;

import android.content.Context;

import com.blankj.utilcode.util.CacheDoubleUtils;
import com.example.pdfmaker.R;

import java.util.Arrays;

/**
 *
 * @role 富裕国家地区工具类
 */
public class RichCountryUtils {
    private static volatile RichCountryUtils instance;
    private final String KEY_RICH_COUNTRY = "KEY_RICH_COUNTRY";
    private final String KEY_RICH_COUNTRY_INIT = "KEY_RICH_COUNTRY_INIT";

    /**
     * Uses double-checked locking; the volatile field makes the fully built instance visible to
     * other threads.
     */
    public static RichCountryUtils getInstance(){
        if (instance == null) {
            synchronized (RichCountryUtils.class) {
                if (instance == null) {
                    instance = new RichCountryUtils();
                }
            }
        }
        return instance;
    }

    //是否已经初始化判断
    public boolean hasInitRichCountry(){
        // Reading also marks initialization: the first call returns false and stores true, so
        // every later call returns true even if initRichStatus never ran.
        boolean hasInit =  (boolean)CacheDoubleUtils.getInstance().getSerializable(KEY_RICH_COUNTRY_INIT,false);
        if (!hasInit){
            CacheDoubleUtils.getInstance().put(KEY_RICH_COUNTRY_INIT, true);
        }
        return hasInit;
    }

    /**
     * 初始化时，判断地区是否富裕，保存到缓存中
     * @param country 国家地区码
     */
    public void initRichStatus(Context context, String country){
        String[] richCountries = context.getResources().getStringArray(R.array.rich_country_or_area);

        // The code is upper-cased before the lookup, so "us" and "US" match alike; a null country
        // throws.
        if (Arrays.asList(richCountries).contains(country.toUpperCase())){
            CacheDoubleUtils.getInstance().put(KEY_RICH_COUNTRY, true);
        } else {
            CacheDoubleUtils.getInstance().put(KEY_RICH_COUNTRY, false);
        }
    }

    //是否富裕地区判断
    public boolean isRichCountry(){
        boolean isRich =  (boolean)CacheDoubleUtils.getInstance().getSerializable(KEY_RICH_COUNTRY,false);
        return isRich;
    }

    //修改富裕地区判断
    public void saveRichStatus(boolean isRich){
        CacheDoubleUtils.getInstance().put(KEY_RICH_COUNTRY, isRich);
    }

}
