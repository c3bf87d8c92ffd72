/*
 * Holds the source_extra block of an artwork detail, decoded with kotlinx.serialization, where
 * five string fields go through ArtworkFlexibleStringSerializer and missing keys take their
 * defaults. Each helper casts the untyped payload_info to a JSON object, turns it into candidate
 * payload objects with payloadCandidates, and searches those candidates in order. payloadData maps
 * them into an ArtworkPayloadInfo that the reference-image helpers read, while the prompt and I2V
 * helpers read the variable entries directly. The fields are immutable, so the helpers can be
 * called in any order.
 */
package com.miravik.kuikly.shared.model

import com.miravik.kuikly.shared.utils.stringValue
import com.miravik.kuikly.shared.utils.stripAutoReferencePromptPrefix
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * 作品详情 source_extra 结构
 */
@Serializable
data class ArtworkSourceExtra(
    @Serializable(ArtworkFlexibleStringSerializer::class)
    val brief: String = "",
    @SerialName("task_id")
    @Serializable(ArtworkFlexibleStringSerializer::class)
    val taskId: String = "",
    @SerialName("sub_task_id")
    @Serializable(ArtworkFlexibleStringSerializer::class)
    val subTaskId: String = "",
    @SerialName("task_type")
    @Serializable(ArtworkFlexibleStringSerializer::class)
    val taskType: String = "",
    @SerialName("task_sub_type")
    @Serializable(ArtworkFlexibleStringSerializer::class)
    val taskSubType: String = "",
    @SerialName("nick_name")
    val nickName: String = "",
    val avatar: String = "",
    @SerialName("is_like")
    val isLike: Boolean = false,
    @SerialName("payload_info")
    val payloadInfo: JsonElement? = null,
    @SerialName("nine_grid_relation")
    val nineGridRelation: AssetNineGridRelation? = null
) {
    /**
     * A safe cast, so an array, a primitive, JsonNull or an absent value gives null.
     */
    fun payloadObject() = payloadInfo as? JsonObject

    /**
     * Returns null only when payload_info is not an object. Otherwise every field is filled from
     * the candidates, even if no candidate has the key.
     */
    fun payloadData(): ArtworkPayloadInfo? {
        val obj = payloadObject() ?: return null
        val candidates = obj.payloadCandidates()
        return ArtworkPayloadInfo(
            generateNum = candidates.intValueByKey("generate_num"),
            model = candidates.stringValueByKey("model"),
            negativePrompt = candidates.stringValueByKey("negative_prompt"),
            prompt = candidates.stringValueByKey("prompt"),
            targetHeight = candidates.intValueByKey("target_height"),
            targetWidth = candidates.intValueByKey("target_width"),
            upgradeStatus = candidates.intValueByKey("upgrade_status"),
            referImages = candidates.referImagesValue()
        )
    }

    fun parsePayloadPrompt(): String {
        // A missing payload gives an empty candidate list, so the method returns "" at the blank
        // check.
        val candidates = payloadObject()?.payloadCandidates().orEmpty()
        // 优先用 user_prompt（用户输入的原始prompt模板，可能含 {{xxx}}）
        // user_prompt 如果为空则回退到 prompt
        val promptTemplate = stripAutoReferencePromptPrefix(candidates.stringValueByKey("user_prompt"))
            .ifBlank {
                stripAutoReferencePromptPrefix(candidates.stringValueByKey("prompt"))
            }
        if (promptTemplate.isBlank()) return ""
        val variables = candidates.variableObject()
        // Matches {{name}} or {{$name}}, and the captured name is trimmed. For example, "draw
        // {{$cat}}" with cat = {resource_type: I2V_VARIABLE_TYPE_TEXT, content: "a cat"} becomes
        // "draw a cat".
        return "\\{\\{\\$?([^}]+)\\}\\}".toRegex().replace(promptTemplate) { match ->
            val varName = match.groupValues[1].trim()
            // A name with no object under the variable entries keeps its original placeholder
            // text.
            val varObj = variables?.get(varName) as? JsonObject ?: return@replace match.value
            val resourceType = varObj["resource_type"]?.jsonPrimitive?.contentOrNull.orEmpty()
            if (resourceType == "I2V_VARIABLE_TYPE_TEXT") {
                // A text variable without content also keeps the placeholder. Any other resource
                // type, including a missing one, becomes the fixed phrase below.
                varObj["content"]?.jsonPrimitive?.contentOrNull ?: match.value
            } else {
                "这张图"
            }
        }
    }

    fun parseReferImageUrl(): String {
        val refer_image = payloadData()?.referImages?.firstOrNull()
        return refer_image?.url ?: ""
    }

    /**
     * Checks only the resource type, so it can return true while parseI2VReferImageUrl returns ""
     * because the matching url is blank.
     */
    fun hasI2VReferenceImage(): Boolean {
        val candidates = payloadObject()?.payloadCandidates().orEmpty()
        return candidates.any { payload ->
            payload.payloadObjectValue("variable")?.values?.any { variable ->
                (variable as? JsonObject)?.get("resource_type")?.jsonPrimitive?.contentOrNull == "I2V_VARIABLE_TYPE_IMAGE"
            } == true
        }
    }

    fun parseReferImageDimensions(): Pair<Int, Int>? {
        val refer = payloadData()?.referImages?.firstOrNull() ?: return null
        // Both sides must be positive. For example, 1024x0 gives null rather than a pair.
        return if (refer.width > 0 && refer.height > 0) refer.width to refer.height else null
    }

    fun parseI2VReferImageUrl(): String {
        val candidates = payloadObject()?.payloadCandidates().orEmpty()
        for (payload in candidates) {
            val vars = payload.payloadObjectValue("variable") ?: continue
            // The first image variable with a non-blank url wins, taken in the object's iteration
            // order within the first candidate that has one.
            for ((key, value) in vars) {
                val obj = value as? JsonObject ?: continue
                val resourceType = obj["resource_type"]?.jsonPrimitive?.contentOrNull ?: ""
                val url = obj["url"]?.jsonPrimitive?.contentOrNull ?: ""
                if (resourceType == "I2V_VARIABLE_TYPE_IMAGE" && url.isNotBlank()) {
                    // Logs only the first 60 characters of the url.
                    println("[ArtworkSourceExtra] parseI2VReferImageUrl found key=$key url=${url.take(60)}")
                    return url
                }
            }
        }
        println("[ArtworkSourceExtra] parseI2VReferImageUrl no I2V image found in variable")
        return ""
    }

    fun parseSourceImageUrl(): String {
        val candidates = payloadObject()?.payloadCandidates().orEmpty()
        for (payload in candidates) {
            // Takes the first candidate whose source_image_url is non-blank and skips blank ones.
            val sourceUrl = payload.stringValue("source_image_url")
            if (sourceUrl.isNotBlank()) return sourceUrl
        }
        return ""
    }
}
