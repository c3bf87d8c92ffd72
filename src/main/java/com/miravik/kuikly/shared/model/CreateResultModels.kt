package com.miravik.kuikly.shared.model

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Null when payloadInfo is not a JSON object.
 */
fun CreationResultTask.payloadObject(): JsonObject? = payloadInfo as? JsonObject

// Looks up the key at top level first, then inside a nested "payload_info" object.
fun JsonObject.resultIntValue(key: String): Int? {
    return primitiveIntValue(key)
        ?: (get("payload_info") as? JsonObject)?.primitiveIntValue(key)
}

private fun JsonObject.primitiveIntValue(key: String): Int? {
    // Quoted or space-padded numbers still parse; JSON null, blanks, decimals and non-numbers give
    // null.
    return (get(key) as? JsonPrimitive)?.contentOrNull?.trim()?.toIntOrNull()
}
