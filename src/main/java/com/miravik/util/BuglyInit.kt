/*
 * Sets up the Bugly crash-reporting SDK once per process and keeps its reported user ID current.
 * init guards with a volatile flag, reads the app ID and key, and stops with a warning if either
 * is blank. Otherwise it fills a BuglyBuilder with the persistent ID from DeviceIdHelper, the
 * logged-in user ID, the device model and package version data, then passes it to Bugly.init.
 * updateUserId can be called at any later point and logs failures instead of throwing.
 */
package com.miravik.util

import android.content.Context
import android.os.Build
import com.miravik.utils.DeviceIdHelper
import com.miravik.utils.LoginUtils
import com.obvodor.core.appContext
import com.obvodor.util.LogUtil
import com.tencent.bugly.library.Bugly
import com.tencent.bugly.library.BuglyBuilder
import com.tencent.bugly.library.BuglyLogLevel

/**
 * Tencent Bugly 初始化（通过 BuglyBuilder 传参，APP ID/KEY 在 builder 层注入）
 */
object BuglyInit {
    @Volatile
    private var initialized = false

    /**
     * 初始化 Bugly SDK（专业版），仅执行一次
     */
    @JvmStatic
    fun init(context: Context) {
        if (initialized) return
        // The flag is set before the key check, so a call that returns at the blank-key warning
        // still marks Bugly as initialized, and every later call does nothing.
        initialized = true

        val appId = "YOUR_BUGLY_APP_ID".trim()
        val appKey = "YOUR_BUGLY_APP_KEY".trim()
        if (appId.isEmpty() || appKey.isEmpty()) {
            LogUtil.w(
                "BuglyInit",
                "Bugly 未启用: ANDROID_BUGLY_APP_ID 或 ANDROID_BUGLY_APP_KEY 未配置或无效，请在 .env 中配置后重新构建"
            )
            return
        }

        val appContext = context.applicationContext
        val uniqueId = DeviceIdHelper.getOrCreateDeviceId(appContext)
        // An empty user_id is reported as guest, the same fallback updateUserId applies to null or
        // empty input.
        val userId = LoginUtils.getUserInfoResponse().user_id.ifEmpty { "guest" }

        val builder = BuglyBuilder(appId, appKey).apply {
            setServerHostType("https://rmonitor.qq.com")
            this.uniqueId = uniqueId
            this.userId = userId
            deviceModel = Build.MODEL
            // If the package lookup throws, the version falls back to 1.0.0 and the build number
            // to 0; a null versionName alone also yields 1.0.0.
            try {
                val pInfo = appContext.packageManager.getPackageInfo(appContext.packageName, 0)
                appVersion = pInfo.versionName ?: "1.0.0"
                buildNumber =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        pInfo.longVersionCode.toString()
                    } else {
                        @Suppress("DEPRECATION")
                        pInfo.versionCode.toString()
                    }
            } catch (e: Exception) {
                appVersion = "1.0.0"
                buildNumber = "0"
            }
            appVersionType = "Release"
            appChannel = "release"
            logLevel = BuglyLogLevel.LEVEL_WARN
            debugMode = false
            initAppState = "foreground"
        }

        Bugly.init(appContext, builder)
        LogUtil.i("BuglyInit", "Bugly 专业版 SDK 已初始化")
    }

    /**
     * 更新 Bugly 上报的用户 ID，为空时使用 guest
     */
    @JvmStatic
    fun updateUserId(userId: String?) {
        val id = if (userId.isNullOrEmpty()) "guest" else userId
        // Uses the global appContext rather than a passed-in context and does not check the
        // initialized flag; any exception from the SDK is caught and logged as a warning.
        runCatching {
            Bugly.updateUserId(appContext, id)
            LogUtil.i("BuglyInit", "Bugly userId 已更新为: $id")
        }.onFailure {
            LogUtil.w("BuglyInit", "更新 Bugly userId 失败: ${it.message}")
        }
    }
}
