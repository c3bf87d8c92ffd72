/*
 * Builds and sends three kinds of analytics events through the bridge's real-time reporting. Each
 * report method gets a string map from its matching fields function and copies it into a
 * JSONObject. It then adds click_time, sends the object under the event name and prints a log
 * line. The fields functions take no bridge, so the same keys can be built without sending
 * anything.
 */
package com.miravik.kuikly.shared.components.tracking

import com.miravik.kuikly.shared.base.BridgeModule
import com.miravik.kuikly.shared.featureflag.currentTimeMillis
import com.tencent.kuikly.core.manager.PagerManager
import com.tencent.kuikly.core.module.CalendarModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

/**
 * 妙思APP 端埋点上报辅助。
 *
 * 提供固定字段，供生成入口点击、资产下载、更多入口点击等事件上报使用。
 */
object AppEventTracker {

    /**
     * 上报资产下载事件。
     * @param assetId 资产 ID
     * @param taskId 生成任务 ID（可为空，为空时不上报该字段）
     * @param mediaType video 或 image
     * @param pageSource 来源页面
     */
    fun reportAssetDownload(
        bridgeModule: BridgeModule,
        assetId: String,
        taskId: String,
        mediaType: String,
        pageSource: String
    ) {
        val json = JSONObject()
        assetDownloadFields(assetId, taskId, mediaType, pageSource).forEach { (key, value) ->
            json.put(key, value)
        }
        // click_time is added after the field map, so the fields functions never hold a time and
        // their output depends only on their arguments.
        json.put("click_time", currentTimeFormatted(bridgeModule))
        bridgeModule.reportRealTime("asset_download", json)
        println(
            "[AppEventTracker] asset_download: assetId=$assetId mediaType=$mediaType pageSource=$pageSource"
        )
    }

    /**
     * Returns event_type, a fixed source, asset_id, optional task_id, media_type and page_source.
     * The JSON that is sent carries these plus click_time.
     */
    fun assetDownloadFields(
        assetId: String,
        taskId: String,
        mediaType: String,
        pageSource: String
    ): Map<String, String> {
        val fields = mutableMapOf<String, String>()
        fields["event_type"] = "asset_download"
        fields["source"] = "妙思APP"
        fields["asset_id"] = assetId
        // isNotBlank also drops whitespace-only ids, so a taskId of " " produces no task_id key,
        // while "t1" adds it.
        if (taskId.isNotBlank()) {
            fields["task_id"] = taskId
        }
        fields["media_type"] = mediaType
        fields["page_source"] = pageSource
        return fields
    }

    /**
     * 上报生成入口点击事件。
     * @param entryType 入口类型
     * @param subEntry 子入口（可为空字符串）
     */
    fun reportGenerationEntryClick(
        bridgeModule: BridgeModule,
        entryType: String,
        subEntry: String
    ) {
        val json = JSONObject()
        generationEntryClickFields(entryType, subEntry).forEach { (key, value) ->
            json.put(key, value)
        }
        json.put("click_time", currentTimeFormatted(bridgeModule))
        bridgeModule.reportRealTime("generation_entry_click", json)
        println("[AppEventTracker] generation_entry_click: entryType=$entryType subEntry=$subEntry")
    }

    fun generationEntryClickFields(
        entryType: String,
        subEntry: String
    ): Map<String, String> {
        val fields = mutableMapOf<String, String>()
        fields["event_type"] = "generation_entry_click"
        fields["source"] = "妙思APP"
        fields["entry_type"] = entryType
        // Unlike task_id, sub_entry is always present, even when it is an empty string.
        fields["sub_entry"] = subEntry
        return fields
    }

    /**
     * Same shape as the other field builders: a fixed event_type and source, then module and page
     * as given.
     */
    fun moreClickFields(module: String, page: String): Map<String, String> {
        val fields = mutableMapOf<String, String>()
        fields["event_type"] = "more_click"
        fields["source"] = "妙思APP"
        fields["module"] = module
        fields["page"] = page
        return fields
    }

    /**
     * 上报更多入口点击事件。
     * @param module 业务模块
     * @param page 所在页面
     */
    fun reportMoreClick(bridgeModule: BridgeModule, module: String, page: String) {
        val json = JSONObject()
        moreClickFields(module, page).forEach { (key, value) ->
            json.put(key, value)
        }
        json.put("click_time", currentTimeFormatted(bridgeModule))
        bridgeModule.reportRealTime("more_click", json)
        println("[AppEventTracker] more_click: module=$module page=$page")
    }

    /**
     * Gives "yyyy-MM-dd HH:mm:ss" only when the bridge timestamp is positive. Otherwise it returns
     * the bare epoch millisecond count of the device clock, so click_time may not be a date.
     */
    private fun currentTimeFormatted(module: BridgeModule): String {
        // The timestamp comes from the bridge, not the local clock. Only a positive bridge value
        // leads to a formatted date.
        val stampMs = module.currentTimeStamp()
        if (stampMs > 0) {
            // The calendar module is looked up by its registered name on the pager that owns this
            // bridge module, on every call.
            val calendar = PagerManager.getPager(module.pagerId)
                .acquireModule<CalendarModule>("KRCalendarModule")
            return calendar.formatTime(stampMs, "yyyy-MM-dd HH:mm:ss")
        }
        return currentTimeMillis().toString()
    }
}
