/*
 * Supplies the Aegis reporting configuration. Fixed ids, flags and strategy are plain constants,
 * while the device ids and app version are computed once when the object is built. uid and
 * resLoadCost are getters, so each read reflects the current login and the latest value from
 * KuiklyResourceLoadTracker.
 */
package com.miravik.kuikly.aegis

import android.content.Context
import android.os.Build
import com.miravik.kuikly.shared.aegis.KuiklyAegisConfigProvider
import com.miravik.utils.DeviceIdHelper
import com.miravik.utils.LoginUtils

class KuiklyAegisConfigProviderImpl(
    private val context: Context
) : KuiklyAegisConfigProvider {

    override val appId: String = "YOUR_AEGIS_APP_ID"
    override val appKey: String = "YOUR_AEGIS_APP_KEY"

    override val aId: String = DeviceIdHelper.getOrCreateDeviceId(context.applicationContext)
    override val dId: String = DeviceIdHelper.getOrCreateDeviceId(context.applicationContext)

    override val uid: String get() {
        val v = LoginUtils.getUserInfoResponse().user_id
        // A null or empty user_id is reported as "guest".
        return if (v.isNullOrEmpty()) "guest" else v
    }

    override val appVersion: String = getAppVersionName()
    override val osVersion: String = Build.VERSION.RELEASE ?: ""
    override val brand: String = Build.BRAND
    override val model: String = Build.MODEL

    override val isTestEnv: Boolean = false
    override val productVersion: String? = null
    override val abTags: String? = null

    override val pageLoadStrategy: String = "NetworkFetchLatest"

    override val shouldReport: Boolean = true

    override val resLoadCost: Long? get() {
        val cost = KuiklyResourceLoadTracker.getResLoadCostMs()
        // The tracker holds 0 until an accepted update, so that 0, or any value that is not
        // positive, is reported as null rather than a cost.
        return if (cost > 0L) cost else null
    }

    private fun getAppVersionName(): String {
        return try {
            val pm = context.packageManager
            val pi = pm.getPackageInfo(context.packageName, 0)
            // Falls back to "1.0.0" when versionName is null or the package lookup throws.
            pi?.versionName ?: "1.0.0"
        } catch (e: Exception) {
            "1.0.0"
        }
    }
}
