/*
 * Logs fragment create, resume, pause and destroy events. Every callback goes through one helper
 * that drops fragments whose simple class name is in IGNORED_FRAGMENTS. Create and resume are
 * logged at info level, while pause and destroy pass isPaused so they go out at debug level.
 */
package com.example.pdfmaker

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.elvishew.xlog.Logger

internal class FragmentLifecycleCallbacks(private val logger: Logger.Builder) :
    FragmentManager.FragmentLifecycleCallbacks() {
    private fun Fragment.getSimpleName() = javaClass.simpleName

    /**
     * 过滤 IGNORED_FRAGMENTS 中的 Fragment
     * @param f
     * @param methodName 方法名
     * @param isPaused 为 true 时以 debug 级别输出，否则以 info 级别输出
     */
    private fun printMethod(f: Fragment, methodName: String, isPaused: Boolean = false) {
        val simpleName = f.getSimpleName()
        // Matching is by exact simple class name, so subclasses of the ignored fragments are still
        // logged.
        if (simpleName !in IGNORED_FRAGMENTS) {
            if (isPaused) {
                logger.d("$methodName -> [${f.getSimpleName()}]")
            } else {
                logger.i("$methodName -> [${f.getSimpleName()}]")
            }
        }
    }


    override fun onFragmentCreated(fm: FragmentManager, f: Fragment, savedInstanceState: Bundle?) {
        printMethod(f, "onFragmentCreated")
    }

    override fun onFragmentDestroyed(fm: FragmentManager, f: Fragment) {
        printMethod(f, "onFragmentDestroyed", true)
    }

    override fun onFragmentPaused(fm: FragmentManager, f: Fragment) {
        printMethod(f, "onFragmentPaused", true)
    }

    override fun onFragmentResumed(fm: FragmentManager, f: Fragment) {
        printMethod(f, "onFragmentResumed")
    }
}
