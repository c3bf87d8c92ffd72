package com.obvodor.ext.util

import android.content.pm.ApplicationInfo
import com.obvodor.core.appContext

/**
 * 判断当前应用程序处于 debug 状态下
 */
fun isApkInDebug(): Boolean {
    // Any exception while reading applicationInfo gives false rather than propagating.
    return try {
        val info = appContext.applicationInfo
        info.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
    } catch (e: Exception) {
        false
    }
}
