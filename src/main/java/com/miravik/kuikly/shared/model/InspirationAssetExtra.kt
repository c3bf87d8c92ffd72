/*
 * Holds an inspiration asset's serializable extra metadata, where every field is nullable and
 * defaults to null, so absent keys deserialize cleanly. payload_info stays as raw JSON, and three
 * methods read from it on demand: the prompt, and the URL and size of the first refer_images
 * entry. Each method returns null rather than a partial result when a step of the path is missing
 * or has the wrong shape.
 */
package com.miravik.kuikly.shared.model

import com.miravik.kuikly.shared.utils.stripAutoReferencePromptPrefix
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * 灵感 asset 的 extra 字段结构体。
 *
 * 序列化字段名使用 snake_case。
 * [payloadInfo] 保留为 [JsonElement]，其中的 prompt / refer_images 等动态结构由下方 parse 方法解析。
 */
@Serializable
data class InspirationAssetExtra(
    val brief: String? = null,
    @SerialName("nick_name") val nickName: String? = null,
    val avatar: String? = null,
    @SerialName("aigc_type") val aigcType: Int? = null,
    @SerialName("model_name") val modelName: String? = null,
    @SerialName("model_version") val modelVersion: String? = null,
    @SerialName("positive_prompt") val positivePrompt: String? = null,
    @SerialName("negative_prompt") val negativePrompt: String? = null,
    @SerialName("task_type") val taskType: String? = null,
    @SerialName("task_sub_type") val taskSubType: String? = null,
    @SerialName("payload_info") val payloadInfo: JsonElement? = null,
    @SerialName("grid_image_count") val gridImageCount: Int? = null,
    @SerialName("product_id") val productId: String? = null,
    @SerialName("product_name") val productName: String? = null,
    @SerialName("sell_points") val sellPoints: List<String>? = null,
    @SerialName("image_id") val imageId: String? = null,
    @SerialName("media_id") val mediaId: String? = null,
    @SerialName("parent_asset_id") val parentAssetId: String? = null,
    @SerialName("sub_task_id") val subTaskId: String? = null,
    @SerialName("similar_asset_ids") val similarAssetIds: List<String>? = null,
    @SerialName("source_asset_ids") val sourceAssetIds: List<String>? = null,
    @SerialName("original_file_md5") val originalFileMd5: String? = null,
    @SerialName("original_file_sha1") val originalFileSha1: String? = null,
    @SerialName("is_like") val isLike: Boolean? = null,
) {
    /**
     * 从 [payloadInfo] 解析 prompt，并剥掉自动参考前缀；`null` 字符串视为缺失。
     */
    fun parsePayloadPrompt(): String? {
        // A payloadInfo that is not a JSON object, or that lacks a prompt key, yields null.
        val promptNode = (payloadInfo as? JsonObject)?.get("prompt") ?: return null
        // content gives the text of a string, number or boolean; a JSON null is a JsonNull whose
        // content is "null". An object or array here makes jsonPrimitive throw
        // IllegalArgumentException.
        val raw = promptNode.jsonPrimitive.content
        // Comparing against "null" catches both a JSON null and the literal text "null".
        return if (raw == "null") null else stripAutoReferencePromptPrefix(raw)
    }

    /**
     * 从 [payloadInfo] 解析首张参考图 URL。`null` 字符串视为缺失。
     */
    fun parseReferImageUrl(): String? {
        // Only an actual array is accepted; any other type under refer_images counts as missing.
        val arr = (payloadInfo as? JsonObject)?.get("refer_images") as? JsonArray ?: return null
        // Only index 0 is read, and an empty array yields null.
        val first = arr.getOrNull(0) as? JsonObject ?: return null
        val url = first["url"]?.jsonPrimitive?.content ?: return null
        // As with the prompt, a JSON null url becomes the text "null" and is mapped to null.
        return if (url == "null") null else url
    }

    /**
     * 解析首张参考图的宽高（从 `payload_info.refer_images[0]` 的 width/height 取字符串转 int）。
     */
    fun parseReferImageDimensions(): Pair<Int, Int>? {
        val arr = (payloadInfo as? JsonObject)?.get("refer_images") as? JsonArray ?: return null
        val first = arr.getOrNull(0) as? JsonObject ?: return null
        // width and height may be JSON strings or numbers, since content returns the text of
        // either.
        val w = first["width"]?.jsonPrimitive?.content ?: return null
        val h = first["height"]?.jsonPrimitive?.content ?: return null
        // Both values must be present, so one null side discards the whole pair.
        if (w == "null" || h == "null") return null
        // Only whole numbers parse: "1024" gives 1024, but "1024.0" or "" gives null.
        val width = w.toIntOrNull() ?: return null
        val height = h.toIntOrNull() ?: return null
        // For width "1080" and height 1920, the result is the pair (1080, 1920).
        return width to height
    }
}
