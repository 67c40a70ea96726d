/*
 * Wraps android.util.Log behind the static isDebug switch: when it is false, or the message is
 * null, every method returns without logging. Most methods prefix the message with the calling
 * file, line and method, found by reading a fixed frame of the current stack. The d methods split
 * long messages into chunks of MAX_LOG_LENGTH characters, and each chunk gets its own prefix.
 */
package com.example.pdfmaker.utils;

import android.util.Log;

/**
 * 日志封装类
 *
 */
public class Logger {

    private static final String TAG = "altascanner";
    /**
     * Chunk size used by the d methods; longer messages are logged over several calls.
     */
    private static final int MAX_LOG_LENGTH = 3000;    //logcat单次输出的最大长度
    //Debug 开关
    public static boolean isDebug = false;

    public static void d(String msg) {
        if (isDebug == false || msg == null)
            return;

        // Example: a 7000-character message gives i = 0..2 and chunks 0-3000, 3000-6000 and
        // 6000-7000; an empty message logs the prefix once.
        for (int i = 0; i <= msg.length() / MAX_LOG_LENGTH; i++) {
            int start = i * MAX_LOG_LENGTH;
            int end = (i + 1) * MAX_LOG_LENGTH;
            end = end > msg.length() ? msg.length() : end;
            Log.d(TAG, getStackTraceMsg() + msg.substring(start, end));
        }
    }

    public static void d(String tag, String msg) {
        if (isDebug == false || msg == null)
            return;

        //设置单次能输出的最大长度
        for (int i = 0; i <= msg.length() / MAX_LOG_LENGTH; i++) {
            int start = i * MAX_LOG_LENGTH;
            int end = (i + 1) * MAX_LOG_LENGTH;
            end = end > msg.length() ? msg.length() : end;
            Log.d(tag, getStackTraceMsg() + msg.substring(start, end));
        }
    }

    public static void e(String msg) {
        if (isDebug == false || msg == null)
            return;

        Log.e(TAG, getStackTraceMsg() + msg);
    }

    public static void e(String tag, String msg) {
        if (isDebug == false || msg == null)
            return;

        Log.e(tag, getStackTraceMsg() + msg);
    }

    /**
     * This overload and w with a Throwable pass the message without the caller prefix.
     */
    public static void e(String tag, String msg, Throwable thr) {
        if (isDebug == false || msg == null)
            return;

        Log.e(tag, msg, thr);
    }

    private static String getStackTraceMsg() {
        // Index 4 depends on call depth and picks the frame of the code that called the public
        // Logger method; calling this from a deeper helper would report a different frame.
        StackTraceElement tse = Thread.currentThread().getStackTrace()[4];
        StringBuilder sb = new StringBuilder();
        sb.append(tse.getFileName());
        sb.append("(");
        sb.append(tse.getLineNumber());
        sb.append(") ");
        sb.append(tse.getMethodName());
        sb.append(": ");
        return sb.toString();
    }


    public static void i(String msg) {
        if (isDebug == false || msg == null)
            return;

        Log.i(TAG, getStackTraceMsg() + msg);
    }

    public static void i(String tag, String msg) {
        if (isDebug == false || msg == null)
            return;

        Log.i(tag, getStackTraceMsg() + msg);
    }

    public static void v(String msg) {
        if (isDebug == false || msg == null)
            return;

        Log.v(TAG, getStackTraceMsg() + msg);
    }

    public static void v(String tag, String msg) {
        if (isDebug == false || msg == null)
            return;

        Log.v(tag, getStackTraceMsg() + msg);
    }

    public static void w(String tag, String msg) {
        if (isDebug == false || msg == null)
            return;

        Log.w(tag, getStackTraceMsg() + msg);
    }

    public static void w(String tag, String msg, Throwable thr) {
        if (isDebug == false || msg == null)
            return;

        Log.w(tag, msg, thr);
    }


}
