/*
 * Builds and parses the JSON payloads exchanged with native code for the asset home page. One
 * builder writes a fixed set of keys for the jump after an asset is created. The other writes only
 * non-blank strings and true flags. Both parsers accept a possibly null object, unwrap a nested
 * wrapper when present and read fields with opt defaults into AssetHomeNavigatePayload or
 * AssetHomeLayoutPayload.
 */
package com.miravik.kuikly.shared.utils

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

/**
 * 构造资产生成成功后的跳转 payload。
 */
fun buildCreatedAssetHomeNavigationPayload(): JSONObject {
    // The keys tab and targetFragment are not read by parseAssetHomeNavigatePayload.
    return JSONObject().apply {
        put("tab", "asset")
        put("targetFragment", "asset")
        put("topTab", "assets")
        put("mediaTab", "all")
        put("forceRefresh", true)
        put("action", "created")
    }
}

/**
 * 统一构造通知资产页刷新/展示弹窗的 payload，空字段和 false 不写入。
 */
fun buildAssetHomeNavigatePayload(
    action: String = "",
    assetId: String = "",
    topTab: String = "",
    mediaTab: String = "",
    forceRefresh: Boolean = false,
    removeFromCurrentTab: Boolean = false,
    showPublishSuccessPopup: Boolean = false,
    popupCoverImageUrl: String = "",
    popupSubtitle: String = "",
    popupShareDescription: String = "",
): JSONObject {
    // Omitting defaults keeps the object minimal: a call with only action = "removed" yields an
    // object holding just that key.
    return JSONObject().apply {
        if (action.isNotBlank()) put("action", action)
        if (assetId.isNotBlank()) put("assetId", assetId)
        if (topTab.isNotBlank()) put("topTab", topTab)
        if (mediaTab.isNotBlank()) put("mediaTab", mediaTab)
        if (forceRefresh) put("forceRefresh", true)
        if (removeFromCurrentTab) put("removeFromCurrentTab", true)
        if (showPublishSuccessPopup) put("showPublishSuccessPopup", true)
        if (popupCoverImageUrl.isNotBlank()) put("popupCoverImageUrl", popupCoverImageUrl)
        if (popupSubtitle.isNotBlank()) put("popupSubtitle", popupSubtitle)
        if (popupShareDescription.isNotBlank()) put("popupShareDescription", popupShareDescription)
    }
}

/**
 * 将 Native 下发的 JSONObject 收敛成 AssetHomeNavigatePayload。
 * 包含 data/stringify 兼容层，兼容嵌套包装。
 */
fun parseAssetHomeNavigatePayload(json: JSONObject?): AssetHomeNavigatePayload {
    // Null input is treated as an empty object, so every field comes out at its opt default.
    val payload = json ?: JSONObject()
    val dataText = payload.optString("data")
    val stringifyText = payload.optString("stringify")
    // Unwrap order: an object under data; else a data string shaped like {...} that parses; else
    // the same for stringify. A failed parse becomes null through runCatching and the next option
    // is tried. For example, {"data":"{\"action\":\"published\"}"} unwraps to the inner object.
    val dataObject = payload.optJSONObject("data")
        ?: dataText
            .takeIf { it.isNotBlank() && it.startsWith("{") && it.endsWith("}") }
            ?.let { runCatching { JSONObject(it) }.getOrNull() }
        ?: stringifyText
            .takeIf { it.isNotBlank() && it.startsWith("{") && it.endsWith("}") }
            ?.let { runCatching { JSONObject(it) }.getOrNull() }
    // Once a wrapper is found, keys beside it at the top level are ignored.
    val realPayload = dataObject ?: payload
    val action = realPayload.optString("action")
    // refresh is accepted as an alias for forceRefresh, and action "published" turns the popup on
    // even without its flag.
    return AssetHomeNavigatePayload(
        action = action,
        assetId = realPayload.optString("assetId"),
        topTab = realPayload.optString("topTab"),
        mediaTab = realPayload.optString("mediaTab"),
        forceRefresh = realPayload.optBoolean("forceRefresh") || realPayload.optBoolean("refresh"),
        removeFromCurrentTab = realPayload.optBoolean("removeFromCurrentTab"),
        showPublishSuccessPopup = realPayload.optBoolean("showPublishSuccessPopup") || action == "published",
        popupCoverImageUrl = realPayload.optString("popupCoverImageUrl"),
        popupSubtitle = realPayload.optString("popupSubtitle"),
        popupShareDescription = realPayload.optString("popupShareDescription"),
    )
}

/**
 * 将 Native 下发的 JSONObject 收敛成 AssetHomeLayoutPayload。
 */
fun parseAssetHomeLayoutPayload(json: JSONObject?): AssetHomeLayoutPayload {
    val payload = json ?: JSONObject()
    val dataText = payload.optString("data")
    // The same unwrap as above, without the stringify fallback, ending at the payload itself.
    val dataObject = payload.optJSONObject("data")
        ?: dataText
            .takeIf { it.isNotBlank() && it.startsWith("{") && it.endsWith("}") }
            ?.let { runCatching { JSONObject(it) }.getOrNull() }
        ?: payload
    return AssetHomeLayoutPayload(
        bottomOverlayHeight = dataObject.optDouble("bottomOverlayHeight", 0.0).toFloat(),
    )
}
