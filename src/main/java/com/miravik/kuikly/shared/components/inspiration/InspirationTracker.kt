/*
 * Sends inspiration-area analytics events through BridgeModule.reportRealTime, each as a
 * JSONObject with an event_type, a fixed source value and, for most events, a time from
 * currentTimeFormatted. Page and card exposures pass through two process-wide sets, so each page
 * name and card id is reported once until resetExposureState clears the sets; clicks, shares and
 * empty-list reports are sent every time. pageNameForTab and sourceTypeForTab turn tab keys into
 * the page name and source type that reportPageExposure takes. Make-same and share events first
 * build their fields as plain maps, then copy them into the payload.
 */
package com.miravik.kuikly.shared.components.inspiration

import com.miravik.kuikly.shared.base.BridgeModule
import com.miravik.kuikly.shared.featureflag.currentTimeMillis
import com.tencent.kuikly.core.manager.PagerManager
import com.tencent.kuikly.core.module.CalendarModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

object InspirationTracker {

    /**
     * Holds the card ids already reported; every caller shares this set, since this is a singleton
     * object.
     */
    private val exposedCardIds = mutableSetOf<String>()
    private val exposedPages = mutableSetOf<String>()

    /**
     * Known tabs map to fixed labels, and each primary tab has a catch-all: ("ai_square", "image")
     * falls to the image label and ("hot_assets", "latest") to the all label. Any other primary
     * key yields a label built from both keys.
     */
    fun pageNameForTab(primaryTabKey: String, secondaryTabKey: String): String = when (primaryTabKey) {
        "ai_square" -> when (secondaryTabKey) {
            "video" -> "AI灵感-视频"
            else -> "AI灵感-图片"
        }
        "hot_assets" -> when (secondaryTabKey) {
            "image" -> "创意榜单-图片"
            "video" -> "创意榜单-视频"
            "wx_channels" -> "创意榜单-视频号"
            else -> "创意榜单-全部"
        }
        else -> "灵感-$primaryTabKey-$secondaryTabKey"
    }

    /**
     * Only hot_assets is reported as ranking; every other primary tab, unknown ones included, is
     * inspiration.
     */
    fun sourceTypeForTab(primaryTabKey: String): String = when (primaryTabKey) {
        "hot_assets" -> "ranking"
        else -> "inspiration"
    }

    fun reportPageExposure(bridgeModule: BridgeModule, pageName: String, userId: String, sourceType: String) {
        // Set.add returns false for a repeat, so a page name already sent is skipped even if
        // sourceType differs this time.
        if (!exposedPages.add(pageName)) return
        bridgeModule.reportRealTime("page_exposure", JSONObject().apply {
            put("event_type", "page_exposure")
            put("source", "妙思APP")
            put("page_name", pageName)
            // A blank sourceType leaves the source_type key out entirely.
            if (sourceType.isNotBlank()) {
                put("source_type", sourceType)
            }
            put("exposure_time", currentTimeFormatted(bridgeModule))
        })
        // The log line is printed only after a first-time exposure has been sent; card exposures
        // print nothing.
        println("[InspirationTracker] page_exposure: $pageName sourceType=$sourceType")
    }

    fun reportCardExposure(bridgeModule: BridgeModule, cardId: String, userId: String) {
        // Uses the same once-only guard as pages, keyed by card id.
        if (!exposedCardIds.add(cardId)) return
        bridgeModule.reportRealTime("card_exposure", JSONObject().apply {
            put("event_type", "card_exposure")
            put("source", "妙思APP")
            put("cardid", cardId)
            put("exposure_time", currentTimeFormatted(bridgeModule))
        })
    }

    fun reportCardClick(bridgeModule: BridgeModule, cardId: String, userId: String) {
        bridgeModule.reportRealTime("card_click", JSONObject().apply {
            put("event_type", "card_click")
            put("source", "妙思APP")
            put("cardid", cardId)
            put("click_time", currentTimeFormatted(bridgeModule))
        })
        println("[InspirationTracker] card_click: $cardId")
    }

    fun reportIndustryClick(bridgeModule: BridgeModule, primaryIndustry: String, secondaryIndustry: String?, userId: String) {
        bridgeModule.reportRealTime("industry_click", JSONObject().apply {
            put("event_type", "industry_click")
            put("source", "妙思APP")
            put("primary_industry", primaryIndustry)
            // A null secondary industry is sent as the text "null" rather than left out.
            put("secondary_industry", secondaryIndustry ?: "null")
            put("click_time", currentTimeFormatted(bridgeModule))
        })
        println("[InspirationTracker] industry_click: primary=$primaryIndustry, secondary=$secondaryIndustry")
    }

    fun reportPlacementClick(bridgeModule: BridgeModule, placementName: String, userId: String) {
        bridgeModule.reportRealTime("placement_click", JSONObject().apply {
            put("event_type", "placement_click")
            put("source", "妙思APP")
            put("placement_name", placementName)
            put("click_time", currentTimeFormatted(bridgeModule))
        })
        println("[InspirationTracker] placement_click: $placementName")
    }

    fun reportRatioClick(bridgeModule: BridgeModule, ratioValue: String, userId: String) {
        bridgeModule.reportRealTime("ratio_click", JSONObject().apply {
            put("event_type", "ratio_click")
            put("source", "妙思APP")
            put("ratio_value", ratioValue)
            put("click_time", currentTimeFormatted(bridgeModule))
        })
        println("[InspirationTracker] ratio_click: $ratioValue")
    }

    /** 列表空态上报 */
    fun reportEmptyData(bridgeModule: BridgeModule, apiPath: String, page: Int, traceId: String, extra: Map<String, String> = emptyMap(), userId: String) {
        bridgeModule.reportRealTime("list_empty_data", JSONObject().apply {
            put("event_type", "list_empty_data")
            put("source", "妙思APP")
            put("api_path", apiPath)
            put("page", page)
            put("trace_id", traceId)
            // Extra entries are written after the fixed keys, and this event carries no time
            // field.
            for ((k, v) in extra) {
                put(k, v)
            }
        })
        println("[InspirationTracker] list_empty_data: path=$apiPath page=$page traceId=$traceId")
    }

    fun reportMakeSameClick(bridgeModule: BridgeModule, source: String, assetId: String, taskType: Int?) {
        // The map form keeps the make-same field set in one place; click_time is added only when
        // the event is sent.
        val base = makeSameClickFields(source, assetId, taskType)
        bridgeModule.reportRealTime("inspiration_make_same_click", JSONObject().apply {
            for ((k, v) in base) {
                put(k, v)
            }
            put("click_time", currentTimeFormatted(bridgeModule))
        })
        println("[InspirationTracker] inspiration_make_same_click: source=$source assetId=$assetId")
    }

    fun reportShare(bridgeModule: BridgeModule, assetId: String, scene: String, success: Boolean, source: String = "asset") {
        // The source parameter goes into share_source; the source key keeps the fixed app value
        // set in shareFields.
        val base = shareFields(assetId, scene, success, source)
        bridgeModule.reportRealTime("share", JSONObject().apply {
            for ((k, v) in base) {
                put(k, v)
            }
            put("click_time", currentTimeFormatted(bridgeModule))
        })
        println("[InspirationTracker] share: scene=$scene success=$success assetId=$assetId shareSource=$source")
    }

    fun reportRankingClick(bridgeModule: BridgeModule, rankingMethod: String, userId: String) {
        bridgeModule.reportRealTime("ranking_click", JSONObject().apply {
            put("event_type", "ranking_click")
            put("source", "妙思APP")
            put("ranking_method", rankingMethod)
            put("click_time", currentTimeFormatted(bridgeModule))
        })
        println("[InspirationTracker] ranking_click: $rankingMethod")
    }

    /** 做同款点击上报字段；task_type 仅在非空时写入。 */
    fun makeSameClickFields(
        source: String,
        assetId: String,
        taskType: Int?,
    ): Map<String, Any> {
        return buildMap {
            put("event_type", "inspiration_make_same_click")
            put("source", "妙思APP")
            put("assetId", assetId)
            put("make_same_source", source)
            if (taskType != null) {
                put("task_type", taskType)
            }
        }
    }

    fun shareFields(
        assetId: String,
        scene: String,
        success: Boolean,
        shareSource: String,
    ): Map<String, Any> {
        return buildMap {
            put("event_type", "share")
            put("source", "妙思APP")
            put("assetId", assetId)
            put("scene", scene)
            put("success", success)
            put("share_source", shareSource)
        }
    }

    /**
     * Clears both sets so that pages and cards can report exposure again; until this is called,
     * repeats are dropped silently.
     */
    fun resetExposureState() {
        exposedCardIds.clear()
        exposedPages.clear()
    }

    /**
     * A positive bridge timestamp is formatted as yyyy-MM-dd HH:mm:ss by the CalendarModule of the
     * bridge's pager; zero or a negative value falls through to the code below.
     */
    private fun currentTimeFormatted(module: BridgeModule): String {
        val ts = module.currentTimeStamp()
        if (ts > 0L) {
            val calendar = PagerManager.getPager(module.pagerId).acquireModule<CalendarModule>("KRCalendarModule")
            return calendar.formatTime(ts, "yyyy-MM-dd HH:mm:ss")
        }
        // Otherwise returns the bare epoch millisecond count of the device clock, so
        // exposure_time and click_time do not always share one format.
        return currentTimeMillis().toString()
    }
}
