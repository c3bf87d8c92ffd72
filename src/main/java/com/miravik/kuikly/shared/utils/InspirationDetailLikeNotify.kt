/*
 * Builds and parses the JSON events for changes to an inspiration detail's like and collect state.
 * The builders write camelCase keys. The parsers accept those keys or snake_case variants, read
 * from the object itself or from its data member, and fill defaults for anything missing.
 */
package com.miravik.kuikly.shared.utils

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

/**
 * likeCount is passed as a string, so the event carries the count as text.
 */
internal fun buildInspirationDetailLikeChangedPayload(assetId: String, isLiked: Boolean, likeCount: String): JSONObject =
    JSONObject().apply {
        put("assetId", assetId)
        put("isLiked", isLiked)
        put("likeCount", likeCount)
    }

internal fun buildInspirationDetailCollectChangedPayload(assetId: String, isCollected: Boolean): JSONObject =
    JSONObject().apply {
        put("assetId", assetId)
        put("isCollected", isCollected)
    }

/** 解析灵感详情喜欢态事件 JSON；兼容 `{ "data": { … } }` 包裹。 */
internal fun parseInspirationDetailLikeChangedPayload(json: JSONObject?): InspirationDetailLikeChangedPayload {
    // A null input is read as an empty object, giving a blank assetId, false flags and a count of
    // "0".
    val root = json ?: JSONObject()
    val inner = root.optJSONObject("data") ?: root
    val assetId = inner.optString("assetId").trim().ifBlank { inner.optString("asset_id").trim() }
    // A true value under either key makes the result true; missing keys read as false.
    val isLiked = inner.optBoolean("isLiked") || inner.optBoolean("is_liked")
    val likeCount =
        inner.optString("likeCount").trim()
            .ifBlank { inner.optString("like_count").trim() }
            .ifBlank { "0" }
    return InspirationDetailLikeChangedPayload(assetId = assetId, isLiked = isLiked, likeCount = likeCount)
}

/** 解析灵感详情收藏态事件 JSON；兼容 `{ "data": { … } }` 包裹。 */
internal fun parseInspirationDetailCollectChangedPayload(json: JSONObject?): InspirationDetailCollectChangedPayload {
    val root = json ?: JSONObject()
    val inner = root.optJSONObject("data") ?: root
    val assetId = inner.optString("assetId").trim().ifBlank { inner.optString("asset_id").trim() }
    // A true value under collect counts the same as isCollected.
    val isCollected = inner.optBoolean("isCollected") || inner.optBoolean("collect")
    return InspirationDetailCollectChangedPayload(assetId = assetId, isCollected = isCollected)
}
