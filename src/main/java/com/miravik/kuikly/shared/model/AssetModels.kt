/*
 * Helpers for reading loosely typed asset JSON: absent or null values read as empty, and refer
 * images are built from them, dropping entries without a URL.
 */
package com.miravik.kuikly.shared.model

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Input is trimmed and uppercased, so " 1 " and "follow_type_following" both become
 * FOLLOW_TYPE_FOLLOWING; null, blank or unknown input gives FOLLOW_TYPE_NONE.
 */
fun normalizeAssetFollowType(value: String?): String =
    when (value?.trim()?.takeIf { it.isNotBlank() }?.uppercase() ?: "") {
        "", "0", "FOLLOW_TYPE_NONE" -> "FOLLOW_TYPE_NONE"
        "1", "FOLLOW_TYPE_FOLLOWING" -> "FOLLOW_TYPE_FOLLOWING"
        "2", "FOLLOW_TYPE_FOLLOWED" -> "FOLLOW_TYPE_FOLLOWED"
        "3", "FOLLOW_TYPE_MUTUAL" -> "FOLLOW_TYPE_MUTUAL"
        else -> "FOLLOW_TYPE_NONE"
    }

/**
 * A missing key, a JSON null or the text "null" all give ""; an object or array value makes
 * jsonPrimitive throw.
 */
internal fun JsonObject.assetStringValue(key: String): String =
    this[key]?.jsonPrimitive?.contentOrNull?.takeIf { it != "null" }.orEmpty()

internal fun JsonObject.assetIntValue(key: String): Int? =
    assetStringValue(key).toIntOrNull()

internal fun JsonObject.assetReferImages(): List<AssetReferImageInfo> =
    (this["refer_images"] as? JsonArray)?.mapNotNull { item ->
        val image = item as? JsonObject ?: return@mapNotNull null
        val url = image.assetStringValue("url")
        if (url.isBlank()) return@mapNotNull null
        AssetReferImageInfo(
            url = url,
            width = image.assetIntValue("width") ?: 0,
            height = image.assetIntValue("height") ?: 0,
        )
    } ?: emptyList()
