package com.example.pdfmaker.utils;

import android.content.Context;

import com.example.pdfmaker.common.StringUtil;

/**
 * Second name for common.StringUtil, kept for the callers that use it: each member hands on to
 * StringUtil.
 */
public class StringUtils {

    public static String getRsString(Context context, String name) {
        return StringUtil.getRsString(context, name);
    }

    public static boolean isEmpty(String str) {
        return StringUtil.isEmpty(str);
    }
}
