// Stand-in for Bugly's app API (com.tencent.bugly.library; Bugly pro is served by no registry, and
// the crash-report service cannot be had here): init, updateUserId and handleCatchException log to
// logcat (tag Bugly) and report nothing.
package com.tencent.bugly.library

import android.content.Context
import android.util.Log

object Bugly {
    @JvmStatic
    fun init(context: Context, builder: BuglyBuilder) {
        Log.i("Bugly", "stand-in: no crash reporting (app ${builder.appId}, user ${builder.userId})")
    }

    @JvmStatic
    fun updateUserId(context: Context, userId: String) {
        Log.i("Bugly", "stand-in: user $userId")
    }

    @JvmStatic
    fun handleCatchException(thread: Thread, throwable: Throwable, message: String, extra: ByteArray?, upload: Boolean) {
        Log.w("Bugly", "stand-in: $message on ${thread.name}", throwable)
    }
}

/** Stand-in for Bugly's BuglyBuilder: the settings the app passes to Bugly.init. */
class BuglyBuilder(val appId: String, val appKey: String) {
    var uniqueId: String = ""
    var userId: String = ""
    var deviceModel: String = ""
    var appVersion: String = ""
    var buildNumber: String = ""
    var appVersionType: String = ""
    var appChannel: String = ""
    var initAppState: String = ""
    var logLevel: Int = BuglyLogLevel.LEVEL_WARN
    var debugMode: Boolean = false
    private var serverHostType: String = ""

    fun setServerHostType(serverHostType: String) {
        this.serverHostType = serverHostType
    }
}

/** Stand-in for Bugly's BuglyLogLevel. */
object BuglyLogLevel {
    const val LEVEL_WARN = 2
}
