// Stand-in for Aegis-KMM (Tencent's monitoring SDK, not served by any registry): a plain stand-in
// written from the app's call sites. There is no monitoring service to report to: an instance
// runs its plugins' lifecycle and writes each report to the Android log.
package com.tencent.aegiskmm

import android.util.Log
import com.tencent.aegiskmm.bean.AegisConfig
import com.tencent.aegiskmm.bean.CoreApi
import com.tencent.aegiskmm.bean.EventLog
import com.tencent.aegiskmm.bean.NormalLog
import com.tencent.kuikly.core.pager.IPager

object Aegis {
    private val instances = HashMap<IPager, Instance>()

    /** Starts an instance for [pager]: each plugin of [config] is initialised, installed and made ready. */
    fun initWithPager(pager: IPager, config: AegisConfig): CoreApi {
        destroy(pager)
        val instance = Instance(pager, config)
        instances[pager] = instance
        config.plugins.forEach { it.init(instance) }
        config.plugins.forEach { it.install() }
        config.plugins.forEach { it.ready() }
        return instance
    }

    /** Uninstalls the plugins of [pager]'s instance. */
    fun destroy(pager: IPager) {
        instances.remove(pager)?.config?.plugins?.forEach { it.unInstall() }
    }

    private class Instance(override val pager: IPager, val config: AegisConfig) : CoreApi() {
        override fun report(log: NormalLog) {
            Log.i(TAG, "report ${config.appId}: ${log.toJsonString()}")
        }

        override fun reportEvent(event: EventLog) {
            Log.i(TAG, "event ${config.appId}: ${event.toJson()}")
        }
    }

    private const val TAG = "Aegis"
}
