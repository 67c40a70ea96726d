/*
 * Logs each activity lifecycle step through the shared logger builder: create, start and resume at
 * info level, and pause, stop and destroy at debug level. Saving instance state is not logged.
 * When a created activity is a FragmentActivity, a FragmentLifecycleCallbacks with the same logger
 * is registered recursively, so child fragment managers are covered too.
 */
package com.example.pdfmaker

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.elvishew.xlog.Logger

internal class ActivityLifecycleCallbacks(private val logger: Logger.Builder) :
    Application.ActivityLifecycleCallbacks {

    private fun Activity.getSimpleName() = javaClass.simpleName

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // Registration happens once per activity at creation, so each FragmentActivity gets its
        // own fragment callback instance.
        logger.i("onActivityCreated -> [${activity.getSimpleName()}]")
        (activity as? FragmentActivity)?.supportFragmentManager?.registerFragmentLifecycleCallbacks(
            FragmentLifecycleCallbacks(logger), true
        )
    }

    override fun onActivityStarted(activity: Activity) {
        logger.i("onActivityStarted -> [${activity.getSimpleName()}]")
    }

    override fun onActivityResumed(activity: Activity) {
        logger.i("onActivityResumed -> [${activity.getSimpleName()}]")
    }

    override fun onActivityPaused(activity: Activity) {
        logger.d("onActivityPaused -> [${activity.getSimpleName()}]")
    }

    override fun onActivityStopped(activity: Activity) {
        logger.d("onActivityStopped -> [${activity.getSimpleName()}]")
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {
        logger.d("onActivityDestroyed -> [${activity.getSimpleName()}]")
    }
}
