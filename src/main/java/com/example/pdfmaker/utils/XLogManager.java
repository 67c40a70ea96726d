package com.example.pdfmaker.utils;

import android.content.Context;

import com.elvishew.xlog.LogConfiguration;
import com.elvishew.xlog.LogLevel;
import com.elvishew.xlog.XLog;
import com.elvishew.xlog.flattener.ClassicFlattener;
import com.elvishew.xlog.printer.AndroidPrinter;
import com.elvishew.xlog.printer.file.FilePrinter;
import com.elvishew.xlog.printer.file.backup.FileSizeBackupStrategy2;
import com.elvishew.xlog.printer.file.clean.FileLastModifiedCleanStrategy;
import com.elvishew.xlog.printer.file.naming.DateFileNameGenerator;

/**
 * Sets up XLog to write only to daily files.
 */
public class XLogManager {
    private static final String TAG = "XLog";

    /**
     * 1周的时间
     */
    private static final long MAX_TIME = 604800000;

    /**
     * Build the LogConfiguration
     */
    public static void init(Context context) {
        // The Android printer is overridden with an empty println, so nothing goes to logcat. A
        // file is backed up once it reaches 5 × 1024 × 1024 = 5,242,880 bytes, with up to 10
        // backups kept. Files last modified more than a week ago are removed.
        XLog.init(new LogConfiguration.Builder()
                .logLevel(LogLevel.ALL) // Specify log level
                .tag(TAG) // Specify TAG
                .enableThreadInfo() // Enable thread info, disabled by default
                .enableStackTrace(1) // Enable stack trace info with depth 1, disabled by default
                .build(), new AndroidPrinter() {
            /**
             * 不在控制台输出日志
             * @param logLevel  日志等级
             * @param tag   标签
             * @param msg   日志
             */
            @Override
            public void println(int logLevel, String tag, String msg) {
            }
        },new FilePrinter.Builder(FileUtils.getLogPathDir(context))//保存到的文件夹
                .fileNameGenerator(new DateFileNameGenerator())//根据天生成文件名
                .flattener(new ClassicFlattener())
                .backupStrategy(new FileSizeBackupStrategy2(5 * 1024 * 1024, 10)) //设置日志文件大小触发备份文件夹
                .cleanStrategy(new FileLastModifiedCleanStrategy(MAX_TIME))//超过七天清理文件夹
                .build()
        );
    }
}
