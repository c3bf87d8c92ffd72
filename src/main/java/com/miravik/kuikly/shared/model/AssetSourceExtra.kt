/*
 * Holds the extra metadata deserialized for an asset's source, with defaults so that absent keys
 * become empty strings, false or null. The helper methods all read the same payload: payloadObject
 * picks the JSON object, payloadData maps its keys into an AssetPayloadInfo, and the prompt and
 * reference-image accessors read from that result.
 */
package com.miravik.kuikly.shared.model

import com.miravik.kuikly.shared.utils.stripAutoReferencePromptPrefix
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

@Serializable
data class AssetSourceExtra(
    val brief: String = "",
    @Serializable(with = ArtworkFlexibleStringSerializer::class)
    @SerialName("task_id") val taskId: String = "",
    @Serializable(with = ArtworkFlexibleStringSerializer::class)
    @SerialName("sub_task_id") val subTaskId: String = "",
    @Serializable(with = ArtworkFlexibleStringSerializer::class)
    @SerialName("task_type") val taskType: String = "",
    @Serializable(with = ArtworkFlexibleStringSerializer::class)
    @SerialName("task_sub_type") val taskSubType: String = "",
    @SerialName("nick_name") val nickName: String = "",
    val avatar: String = "",
    @SerialName("is_like") val isLike: Boolean = false,
    @SerialName("positive_prompt") private val positivePrompt: String = "",
    @SerialName("payload_info") val payloadInfo: JsonElement? = null,
    val payload: JsonElement? = null,
    @SerialName("nine_grid_relation") val nineGridRelation: AssetNineGridRelation? = null,
) {
    /**
     * Falls back to payload only when payloadInfo is null; a payloadInfo that is present but not
     * an object, such as an array, gives null without trying payload.
     */
    fun payloadObject(): JsonObject? = (payloadInfo ?: payload) as? JsonObject

    fun payloadData(): AssetPayloadInfo? {
        val obj = payloadObject() ?: return null
        return AssetPayloadInfo(
            generateNum = obj.assetIntValue("generate_num"),
            model = obj.assetStringValue("model"),
            negativePrompt = obj.assetStringValue("negative_prompt"),
            prompt = obj.assetStringValue("prompt"),
            targetHeight = obj.assetIntValue("target_height"),
            targetWidth = obj.assetIntValue("target_width"),
            upgradeStatus = obj.assetIntValue("upgrade_status"),
            referImages = obj.assetReferImages(),
        )
    }

    fun parsePayloadPrompt(): String {
        // A missing or blank payload prompt, such as "  ", falls back to positivePrompt before the
        // prefix is stripped.
        val dartPrompt = payloadData()?.prompt.orEmpty().ifBlank { positivePrompt }
        return stripAutoReferencePromptPrefix(dartPrompt)
    }

    /**
     * Empty when there is no payload object, no reference images, or the first image has no URL.
     */
    fun parseReferImageUrl(): String = payloadData()?.referImages?.firstOrNull()?.url.orEmpty()
}
