/*
 * Builds the attribute map for the inspiration detail jump event, hands it to the custom-track
 * plugin of the shared Zhiyan reporter, then writes the same map to the debug log. The source and
 * stage fields are always present. Optional strings are added only when they are non-null and not
 * blank, and success is added only when it is non-null. If no plugin is found, nothing is tracked,
 * but the log line still runs.
 */
package com.miravik.bridge

import com.miravik.utils.IAppEventReporter
import com.miravik.zhiyan.ZhiyanCustomTrackPlugin
import com.miravik.zhiyan.ZhiyanReporter
import com.obvodor.util.LogUtil

/**
 * 宿主埋点上报实现
 * 通过 ZhiyanReporter 的 custom-track 插件上报
 */
class MiravikAppEventReporterImpl : IAppEventReporter {

    companion object {

        private const val TAG = "MiravikAppEventReporter"

        private const val EVENT_INSPIRATION_DETAIL_JUMP = "inspiration_detail_jump"
    }

    override fun reportInspirationDetailJump(
        source: String,
        assetId: String?,
        tabType: String?,
        index: String?,
        shareKey: String?,
        stage: String,
        success: Boolean?,
        reason: String?
    ) {
        val attributes = mutableMapOf<String, Any>(
            "source" to source,
            "stage" to stage
        )
        // Blank values are dropped, so an assetId of "  " adds no key, while "42" adds assetId=42.
        assetId?.takeIf { it.isNotBlank() }?.let { attributes["assetId"] = it }
        tabType?.takeIf { it.isNotBlank() }?.let { attributes["tabType"] = it }
        index?.takeIf { it.isNotBlank() }?.let { attributes["index"] = it }
        shareKey?.takeIf { it.isNotBlank() }?.let { attributes["shareKey"] = it }
        // false is kept as a value, and only null leaves the key out.
        success?.let { attributes["success"] = it }
        reason?.takeIf { it.isNotBlank() }?.let { attributes["reason"] = it }
        // Nothing is tracked when the shared reporter or its custom-track plugin is null.
        customTrackPlugin()?.trackEvent(EVENT_INSPIRATION_DETAIL_JUMP, attributes)
        LogUtil.d(TAG, "reportInspirationDetailJump $attributes")
    }

    private fun customTrackPlugin(): ZhiyanCustomTrackPlugin? {
        return ZhiyanReporter.shared?.getPlugin("custom-track") as ZhiyanCustomTrackPlugin?
    }
}
