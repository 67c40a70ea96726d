@file:JvmName("LifecycleMonitorUtilsKt")

package com.example.pdfmaker

/**
 * 不输出生命周期日志的 Fragment
 */
internal val IGNORED_FRAGMENTS: Array<String> = arrayOf(
    "SupportRequestManagerFragment",
    "RxPermissionsFragment"
)
