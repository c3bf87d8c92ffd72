/*
 * Reports one page-view log when the plugin becomes ready, carrying three extension strings and a
 * throttle flag; install and uninstall do nothing.
 */
package com.tencent.aegiskmm.plugin

import com.tencent.aegiskmm.bean.AegisLogLevel
import com.tencent.aegiskmm.bean.AegisLogType
import com.tencent.aegiskmm.bean.NormalLog
import com.tencent.aegiskmm.bean.Plugin
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

class PV(
    private val ext1: String = "",
    private val ext2: String = "",
    private val ext3: String = "",
    private var needThrottle: Boolean = true,
): Plugin() {

    override fun install() {

    }

    override fun unInstall() {

    }

    /**
     * Each call builds and reports a fresh log, so reports match how often ready runs.
     */
    override fun ready() {
        val dataJson = JSONObject()
        dataJson.put("ext1", ext1)
        dataJson.put("ext2", ext2)
        dataJson.put("ext3", ext3)
        // Empty ext values are still sent as keys; needThrottle passes through unchanged.
        val data = NormalLog(
            "pv",
            AegisLogLevel.REPORT,
            AegisLogType.PV,
            dataJson,
            needThrottle
        )
        core.report(data)

    }
}
