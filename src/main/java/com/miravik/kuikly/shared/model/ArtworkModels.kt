/*
 * Reads artwork fields out of loosely nested JSON. payloadCandidates flattens an object and its
 * "payload" and "payload_info" wrappers into one ordered list. The list lookups then take the
 * first usable value in that order, so outer objects win over nested ones. A separate normalizer
 * maps numeric or named follow-type codes to one canonical name.
 */
package com.miravik.kuikly.shared.model

import com.miravik.kuikly.shared.utils.stringValue
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * Input is trimmed and uppercased first, so " 2 " gives FOLLOW_TYPE_FOLLOWED and
 * "follow_type_mutual" gives FOLLOW_TYPE_MUTUAL; null, blank or unmatched input all become
 * FOLLOW_TYPE_UNKNOWN.
 */
fun normalizeArtworkFollowType(raw: String?): String {
    val value = raw?.trim()?.uppercase().orEmpty()
    return when (value) {
        "", "FOLLOW_TYPE_UNKNOWN" -> "FOLLOW_TYPE_UNKNOWN"
        "0", "FOLLOW_TYPE_NONE" -> "FOLLOW_TYPE_NONE"
        "1", "FOLLOW_TYPE_FOLLOWING" -> "FOLLOW_TYPE_FOLLOWING"
        "2", "FOLLOW_TYPE_FOLLOWED" -> "FOLLOW_TYPE_FOLLOWED"
        "3", "FOLLOW_TYPE_MUTUAL" -> "FOLLOW_TYPE_MUTUAL"
        else -> "FOLLOW_TYPE_UNKNOWN"
    }
}

/**
 * Null when the text does not parse as an Int, such as "12px".
 */
private fun kotlinx.serialization.json.JsonObject.intValue(key: String): Int? =
    stringValue(key).toIntOrNull()

internal fun kotlinx.serialization.json.JsonObject.payloadObjectValue(key: String): kotlinx.serialization.json.JsonObject? =
    get(key) as? kotlinx.serialization.json.JsonObject

internal fun kotlinx.serialization.json.JsonObject.payloadCandidates(): List<kotlinx.serialization.json.JsonObject> =
    buildList {
        fun addCandidate(value: kotlinx.serialization.json.JsonObject?) {
            // Skips objects equal in content to one already added, so a wrapper reached by two
            // paths is searched once.
            if (value != null && value !in this) add(value)
        }
        addCandidate(this@payloadCandidates)
        val payload = payloadObjectValue("payload")
        addCandidate(payload)
        addCandidate(payload?.payloadObjectValue("payload_info"))
        val payloadInfo = payloadObjectValue("payload_info")
        addCandidate(payloadInfo)
        addCandidate(payloadInfo?.payloadObjectValue("payload"))
    }

/**
 * Blank values count as missing, so a blank outer field lets a nested non-blank one through; if no
 * row has one, the result is an empty string.
 */
internal fun List<kotlinx.serialization.json.JsonObject>.stringValueByKey(key: String): String =
    firstNotNullOfOrNull { row ->
        row.stringValue(key).takeIf { it.isNotBlank() }
    }.orEmpty()

internal fun List<kotlinx.serialization.json.JsonObject>.intValueByKey(key: String): Int? =
    firstNotNullOfOrNull { it.intValue(key) }

internal fun List<kotlinx.serialization.json.JsonObject>.referImagesValue(): List<ArtworkReferImageInfo> =
    firstNotNullOfOrNull { row ->
        row.referImages().takeIf { it.isNotEmpty() }
    }.orEmpty()

internal fun List<kotlinx.serialization.json.JsonObject>.variableObject(): kotlinx.serialization.json.JsonObject? =
    firstNotNullOfOrNull { row -> row.payloadObjectValue("variable") }

private fun kotlinx.serialization.json.JsonObject.referImages(): List<ArtworkReferImageInfo> =
    (get("refer_images") as? JsonArray)?.mapNotNull { element ->
        val item = element as? kotlinx.serialization.json.JsonObject ?: return@mapNotNull null
        // Entries that are not objects or have a blank url are dropped; missing or unparsable
        // sizes become 0.
        val url = item.stringValue("url").ifBlank { return@mapNotNull null }
        ArtworkReferImageInfo(
            url = url,
            width = item.intValue("width") ?: 0,
            height = item.intValue("height") ?: 0
        )
    }.orEmpty()
