/*
 * Sets up app-wide lifecycle logging. Building the class registers it as an observer of the
 * process lifecycle and installs activity callbacks, which in turn install fragment callbacks. All
 * of them share one tagged logger with thread info and stack traces turned off. At ON_CREATE it
 * logs a banner with the start time, device details, fixed build settings and package version
 * data. The companion init is the entry point and discards the built instance, relying on the
 * registrations made in the constructor.
 */
package com.example.pdfmaker

import android.app.Application
import android.os.Build
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import com.blankj.utilcode.util.AppUtils
import com.elvishew.xlog.XLog
import java.text.SimpleDateFormat
import java.util.Date

class LifecycleMonitorUtils(private val app: Application) :
    LifecycleObserver {
    private val logger = XLog.tag("\uD83D\uDE0D PDFMaker_UI")
        .disableThreadInfo()
        .disableStackTrace()

    /**
     * Adding an observer replays the lifecycle events already passed, so ON_CREATE still arrives
     * when init runs after the process was created.
     */
    init {
        // 注册 ProcessLifecycleOwner 的生命周期监听
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        // 注册 Activity 的生命周期监听
        app.registerActivityLifecycleCallbacks(ActivityLifecycleCallbacks(logger))
    }

    /**
     * APP 创建监听，输出设备与应用信息
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onApplicationCreate() {
        val text: String = """
            pdfconverter.jpgtopdf.imagetopdf.pdfmaker.new
            ******************** APP CREATE ************************
            * App Start Time      : ${
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(
                Date()
            )
        }
            * Device Manufacturer : ${Build.MANUFACTURER}
            * Device Model        : ${Build.MODEL}
            * Android Version     : ${Build.VERSION.RELEASE}
            * Android SDK         : ${Build.VERSION.SDK_INT}
            * buildToolsVersion   : 29.0.2
            * minSdkVersion       : 22
            * targetSdkVersion    : 30
            * App PackageName     : ${AppUtils.getAppPackageName()}
            * App VersionName     : ${AppUtils.getAppVersionName()}
            * App VersionCode     : ${AppUtils.getAppVersionCode()}
            *********************************************************
            """.trimIndent()
        logger.i(text)
    }

    companion object {
        /**
         * 初始化生命周期监视工具
         */
        @JvmStatic
        fun init(application: Application) {
            LifecycleMonitorUtils(application)
        }
    }
}
