/*
 * Builds and normalizes the JSON bodies for create-task requests of two kinds, nine-grid image and
 * poster. The two builders produce a fixed shape: top-level task_type, task_sub_type and
 * payload_info, with an optional single-entry refer_images list. normalizeCreateTaskRequest
 * inspects an incoming body and, when it recognizes one of the two kinds, gathers fields from
 * several accepted key names and rebuilds it through the matching builder. Bodies of any other
 * kind are returned unchanged. The private helpers decide the kind from payload fields or from
 * task_sub_type, given either as a name or as a number.
 */
package com.miravik.kuikly.shared.utils

import com.tencent.kuikly.core.nvi.serialization.json.JSONArray
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

/**
 * nineGridType and prompt are always written. The reference image and edit images are added only
 * when supplied.
 */
fun buildNineGridCreateTaskRequest(
    nineGridType: String,
    prompt: String,
    resourceId: String = "",
    resourceType: String = "RESOURCE_TYPE_ASSET",
    localEditImages: JSONArray? = null,
): JSONObject {
    val payloadInfo =
        JSONObject().apply {
            put("nine_grid_type", nineGridType)
            put("prompt", prompt)
            // A blank resourceId leaves out refer_images entirely, so the default resourceType
            // then has no effect.
            if (resourceId.isNotBlank()) {
                put(
                    "refer_images",
                    JSONArray().apply {
                        put(
                            JSONObject().apply {
                                put("resource_id", resourceId)
                                // Even an explicitly blank resourceType falls back to the asset
                                // type, so the entry never carries an empty type.
                                put("resource_type", resourceType.ifBlank { "RESOURCE_TYPE_ASSET" })
                            },
                        )
                    },
                )
            }
            if (localEditImages != null) {
                put("edit_images", localEditImages)
            }
        }
    return JSONObject().apply {
        put("task_type", 48)
        put("task_sub_type", "TASK_SUB_TYPE_NINE_GRID_IMAGE")
        put("payload_info", payloadInfo)
    }
}

/**
 * Width, height, prompt and user_style are always written. useImageReference selects the sub type
 * whether or not a reference is attached.
 */
fun buildPosterCreateTaskRequest(
    prompt: String,
    userStyle: String,
    targetWidth: Int,
    targetHeight: Int,
    useImageReference: Boolean,
    resourceId: String,
    resourceType: String,
): JSONObject {
    val payloadInfo =
        JSONObject().apply {
            put("user_style", userStyle)
            // Both conditions must hold, so useImageReference = true with a blank resourceId still
            // yields the image sub type with no refer_images.
            if (useImageReference && resourceId.isNotBlank()) {
                put(
                    "refer_images",
                    JSONArray().apply {
                        put(
                            JSONObject().apply {
                                put("resource_id", resourceId)
                                put("resource_type", resourceType.ifBlank { "RESOURCE_TYPE_ASSET" })
                            },
                        )
                    },
                )
            }
            put("prompt", prompt)
            put("width", targetWidth)
            put("height", targetHeight)
        }

    return JSONObject().apply {
        put("task_type", 48)
        put("task_sub_type", if (useImageReference) "TASK_SUB_TYPE_IMAGE_GEN_POSTER" else "TASK_SUB_TYPE_TEXT_GEN_POSTER")
        put("payload_info", payloadInfo)
    }
}

/**
 * Rebuilding keeps only the fields the builders write, so extra keys in a recognized body are not
 * carried into the result. A body without a payload_info object is returned as is.
 */
fun normalizeCreateTaskRequest(requestBody: JSONObject): JSONObject {
    val payloadInfo = requestBody.optJSONObject("payload_info") ?: return requestBody
    // A body carrying local_edit is only rewritten when it is a nine-grid request; in that case
    // local_edit is reused below as edit_images.
    if (payloadInfo.opt("local_edit") != null && !isNineGridCreateTaskRequest(requestBody, payloadInfo)) {
        return requestBody
    }

    if (isNineGridCreateTaskRequest(requestBody, payloadInfo)) {
        val firstRefer = firstReferImageObject(payloadInfo)
        return buildNineGridCreateTaskRequest(
            nineGridType = payloadInfo.optString("nine_grid_type"),
            prompt = payloadInfo.optString("prompt"),
            resourceId =
                payloadInfo.optStringByKeys("resource_id", "asset_id", "id")
                    .ifBlank { firstRefer?.optStringByKeys("resource_id", "asset_id", "id").orEmpty() },
            resourceType =
                payloadInfo.optString("resource_type")
                    .ifBlank { firstRefer?.optString("resource_type").orEmpty() }
                    .ifBlank { "RESOURCE_TYPE_ASSET" },
            localEditImages = payloadInfo.optJSONArray("edit_images") ?: payloadInfo.optJSONArray("local_edit"),
        )
    }

    // The nine-grid check runs first, so a payload with both nine_grid_type and user_style is
    // treated as nine-grid.
    if (!isPosterCreateTaskRequest(requestBody, payloadInfo)) {
        return requestBody
    }

    val firstRefer = firstReferImageObject(payloadInfo)
    // An explicit image-poster sub type, or a usable id on the first reference image, makes it an
    // image poster.
    val useImageReference =
        isImagePosterCreateTaskRequest(requestBody, payloadInfo) ||
            firstRefer?.optStringByKeys("resource_id", "asset_id", "id").orEmpty().isNotBlank()

    return buildPosterCreateTaskRequest(
        prompt = payloadInfo.optString("prompt"),
        userStyle = payloadInfo.optString("user_style"),
        targetWidth = payloadInfo.optIntByKeys("width", "target_width"),
        targetHeight = payloadInfo.optIntByKeys("height", "target_height"),
        useImageReference = useImageReference,
        resourceId = firstRefer?.optStringByKeys("resource_id", "asset_id", "id").orEmpty(),
        resourceType =
            firstRefer?.optString("resource_type").orEmpty()
                .ifBlank { payloadInfo.optString("resource_type") }
                .ifBlank { "RESOURCE_TYPE_ASSET" },
    )
}

/**
 * A non-blank nine_grid_type decides at once. Otherwise the top-level task_sub_type is checked
 * before the payload's, matching the name or 119 as a number or numeric string.
 */
private fun isNineGridCreateTaskRequest(
    requestBody: JSONObject,
    payloadInfo: JSONObject,
): Boolean {
    if (payloadInfo.optString("nine_grid_type").isNotBlank()) {
        return true
    }
    val taskSubType = requestBody.opt("task_sub_type") ?: payloadInfo.opt("task_sub_type")
    return when (taskSubType) {
        is Number -> taskSubType.toInt() == 119
        is String -> taskSubType == "TASK_SUB_TYPE_NINE_GRID_IMAGE" || taskSubType.toIntOrNull() == 119
        else -> taskSubType.toString() == "TASK_SUB_TYPE_NINE_GRID_IMAGE" || taskSubType.toString().toIntOrNull() == 119
    }
}

private fun isPosterCreateTaskRequest(
    requestBody: JSONObject,
    payloadInfo: JSONObject,
): Boolean {
    if (payloadInfo.optString("user_style").isNotBlank()) {
        return true
    }
    val taskSubType = requestBody.opt("task_sub_type") ?: payloadInfo.opt("task_sub_type")
    // Accepts 120 or 121 and the text or image poster names, so either poster variant counts.
    return taskSubType.isPosterSubTaskType()
}

/**
 * Only the image poster name or 121 counts. A missing sub type gives false here, leaving the
 * decision to the reference-image check.
 */
private fun isImagePosterCreateTaskRequest(
    requestBody: JSONObject,
    payloadInfo: JSONObject,
): Boolean {
    val taskSubType = requestBody.opt("task_sub_type") ?: payloadInfo.opt("task_sub_type")
    return when (taskSubType) {
        is Number -> taskSubType.toInt() == 121
        is String -> taskSubType == "TASK_SUB_TYPE_IMAGE_GEN_POSTER" || taskSubType.toIntOrNull() == 121
        else -> taskSubType.toString() == "TASK_SUB_TYPE_IMAGE_GEN_POSTER" || taskSubType.toString().toIntOrNull() == 121
    }
}

private fun Any?.isPosterSubTaskType(): Boolean =
    when (this) {
        is Number -> this.toInt() == 120 || this.toInt() == 121
        is String -> this == "TASK_SUB_TYPE_TEXT_GEN_POSTER" || this == "TASK_SUB_TYPE_IMAGE_GEN_POSTER" ||
            this.toIntOrNull() == 120 || this.toIntOrNull() == 121
        else ->
            this.toString() == "TASK_SUB_TYPE_TEXT_GEN_POSTER" ||
                this.toString() == "TASK_SUB_TYPE_IMAGE_GEN_POSTER" ||
                this.toString().toIntOrNull() == 120 ||
                this.toString().toIntOrNull() == 121
    }

private fun firstReferImageObject(payloadInfo: JSONObject): JSONObject? = payloadInfo.optJSONArray("refer_images")?.optJSONObject(0)

/**
 * Returns the first strictly positive value among the keys, else 0. For example, {"width": 0,
 * "target_width": 720} read with width then target_width gives 720.
 */
private fun JSONObject.optIntByKeys(vararg keys: String): Int =
    keys.firstNotNullOfOrNull { key ->
        optInt(key, 0).takeIf { it > 0 }
    } ?: 0
