package com.miravik.kuikly.shared.pages.creation

import com.miravik.kuikly.shared.model.GenerationPageData
import com.miravik.kuikly.shared.model.GenerationPayloadInfo
import com.miravik.kuikly.shared.model.GenerationReferImage
import com.miravik.kuikly.shared.model.generationDefaultSubTask
import com.miravik.kuikly.shared.model.generationRequestSubTask
import com.miravik.kuikly.shared.utils.TaskTypeMapping
import com.miravik.kuikly.shared.utils.buildNineGridCreateTaskRequest
import com.miravik.kuikly.shared.utils.optStringByKeys
import com.miravik.kuikly.shared.utils.parseBridgeJson
import com.tencent.kuikly.core.nvi.serialization.json.JSONArray
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import kotlinx.serialization.json.Json

class GenerationPageViewModel(private val json: Json) {
    private var lastPayload: GenerationPayloadInfo? = null

    private fun requestTaskTypeForResult(obj: JSONObject): Int {
        // Falls back to the page's current task type when the result has no task_type or it cannot
        // be resolved.
        return resolvePayloadTaskType(obj.opt("task_type")) ?: currentTaskType
    }

    private fun shouldUseArtworkVideoDetailMakeSameRequest(): Boolean {
        return isArtworkVideoDetailMakeSameEntry()
    }

    private fun shouldUseInspirationImageMakeSameRequest(): Boolean {
        return isInspirationImageMakeSameEntry()
    }

    private fun buildInspirationImageMakeSameRequest(): JSONObject {
        val payloadInfo = JSONObject()
        val payloadType = extractPayloadType(pageData.payloadJson)
        if (payloadType.isNotBlank()) {
            payloadInfo.put("type", payloadType)
        }
        payloadInfo.put("prompt", promptText.trim())
        val targetSize = selectedTargetSize()
        // Sizes from the last payload take priority over the selected resolution; 0 is sent when
        // neither is available.
        payloadInfo.put("target_height", lastPayload?.targetHeight ?: targetSize?.second ?: 0)
        payloadInfo.put("target_width", lastPayload?.targetWidth ?: targetSize?.first ?: 0)
        // A reference image is attached only for source 1 and only after an asset id exists.
        if (currentSource == 1 && uploadedAssetId.isNotBlank()) {
            payloadInfo.put("refer_images", JSONArray().apply {
                put(JSONObject().apply {
                    put("resource_id", uploadedAssetId)
                    put("resource_type", "RESOURCE_TYPE_ASSET")
                })
            })
        }
        return JSONObject().apply {
            // A numeric raw task type is sent as an Int and anything else as the trimmed string,
            // so " 49 " becomes 49. Unlike rawTaskValueForRequest, a blank value is sent as ""
            // with no fallback.
            put("task_type", pageData.rawTaskType.trim().toIntOrNull() ?: pageData.rawTaskType.trim().ifBlank { "" })
            put("payload_info", payloadInfo)
        }
    }

    private fun extractPayloadType(payloadJson: String): String {
        return if (payloadJson.isBlank()) {
            ""
        } else {
            // Malformed payload JSON yields "", the same as a missing type.
            runCatching { JSONObject(payloadJson).optString("type", "") }.getOrDefault("")
        }
    }

    private fun buildArtworkVideoDetailMakeSameRequest(): JSONObject {
        val references = artworkVideoDetailMakeSameReferences()
        val payloadInfo = JSONObject().apply {
            artworkVideoDetailMakeSamePrompt(promptText.trim(), references.size).takeIf { it.isNotBlank() }?.let { prompt ->
                put("prompt", prompt)
            }
            // Duration is sent only when positive and is truncated to an Int.
            lastPayload?.duration?.takeIf { it > 0 }?.let { duration ->
                put("duration", duration.toInt())
            }
            if (references.isNotEmpty()) {
                put("variable", artworkVideoDetailMakeSameVariables(references))
            }
            // A raw aspect ratio that is non-blank and not the text "null" wins; the numeric ratio
            // is used only when the raw one is absent, and only if positive.
            lastPayload?.rawAspectRatio.takeIf { !payloadRawValue(it).isBlank() }?.let { rawAspectRatio ->
                put("aspect_ratio", rawAspectRatio)
            } ?: lastPayload?.aspectRatio?.takeIf { it > 0 }?.let { aspectRatio ->
                put("aspect_ratio", aspectRatio.toInt())
            }
        }
        return JSONObject().apply {
            put("task_type", artworkVideoDetailMakeSameTaskTypeForRequest())
            put("task_sub_type", artworkVideoDetailMakeSameSubTaskTypeForRequest())
            put("payload_info", payloadInfo)
        }
    }

    private fun artworkVideoDetailMakeSamePrompt(promptText: String, referenceCount: Int): String {
        // Removes any reference prefix already in the prompt, so rebuilding the request does not
        // stack a second prefix in front of it.
        val basePrompt = stripArtworkVideoDetailReferencePromptPrefix(promptText)
        if (referenceCount <= 0) return basePrompt
        // With referenceCount 2 this yields "{{custom_image_1}} {{custom_image_2}}".
        val referenceTokens = (1..referenceCount).joinToString(" ") { "{{custom_image_$it}}" }
        val prefix = "参考图：$referenceTokens"
        return if (basePrompt.isBlank()) prefix else "$prefix。$basePrompt"
    }

    private fun stripArtworkVideoDetailReferencePromptPrefix(promptText: String): String {
        // Matches only at the start: 参考图 with either colon, one or more whitespace-separated
        // references, then trailing punctuation or spaces.
        val imageReference = "(?:这张图|\\{\\{[^}]+\\}\\})"
        val referenceCluster = Regex(
            "^\\s*参考图[:：]\\s*" +
                "$imageReference(?:\\s+$imageReference)*" +
                "[。.,，、\\s]*"
        )
        return referenceCluster.replaceFirst(promptText, "").trim()
    }

    private fun rawResourceTypeForRequest(image: GenerationReferImage): Any {
        // The raw value is preferred so a non-string resource type is echoed back unchanged.
        return image.rawResourceType ?: image.resourceType.ifBlank { "RESOURCE_TYPE_ASSET" }
    }

    private fun artworkVideoDetailMakeSameTaskTypeForRequest(): Any {
        return rawTaskValueForRequest(
            rawValue = pageData.rawTaskType,
            fallback = "TASK_TYPE_IMG2VIDEO"
        )
    }

    private fun artworkVideoDetailMakeSameSubTaskTypeForRequest(): Any? {
        return rawTaskValueForRequest(
            rawValue = pageData.rawSubTaskType,
            fallback = "TASK_SUB_TYPE_I2V_DEFAULT"
        )
    }

    private fun rawTaskValueForRequest(rawValue: String, fallback: String): Any {
        val trimmed = rawValue.trim()
        // Same Int-or-string rule, but a blank value becomes the fallback, so "" with fallback
        // "TASK_TYPE_IMG2VIDEO" sends that name.
        return trimmed.toIntOrNull() ?: trimmed.ifBlank { fallback }
    }

    private fun buildPosterGenerationRequest(): JSONObject {
        val targetSize = selectedTargetSize()
        val payloadInfo = JSONObject().apply {
            put("user_style", selectedPosterStyleTitleForRequest())
            if (currentSource == 1 && uploadedAssetId.isNotBlank()) {
                put("refer_images", JSONArray().apply {
                    put(JSONObject().apply {
                        put("resource_id", uploadedAssetId)
                        put("resource_type", "RESOURCE_TYPE_ASSET")
                    })
                })
            }
            put("prompt", promptText.trim())
            put("target_width", lastPayload?.targetWidth ?: targetSize?.first ?: 0)
            put("target_height", lastPayload?.targetHeight ?: targetSize?.second ?: 0)
        }
        return JSONObject().apply {
            put("task_type", 48)
            put("task_sub_type", currentRequestSubTaskValue())
            put("payload_info", payloadInfo)
        }
    }

    private fun buildNineGridGenerationRequest(): JSONObject {
        return buildNineGridCreateTaskRequest(
            nineGridType = selectedNineGridTypeForRequest(),
            promptText = promptText.trim(),
            imageResourceId = if (currentSource == 1) uploadedAssetId else "",
            imageResourceType = "RESOURCE_TYPE_ASSET"
        )
    }

    private fun currentSubTaskType(): Int {
        return generationDefaultSubTask(currentTaskType, currentSource)
    }

    private fun resultTitleSuffix(): String? {
        // No suffix is shown until the prompt is ready for generation.
        if (!isPromptReadyForGeneration()) return null
        return when {
            isNineGridGenerationActive() -> "九图"
            isPosterGenerationActive() -> "海报"
            else -> null
        }
    }

    private fun currentRequestSubTaskType(): Int {
        // A poster with a non-blank prompt uses sub type 121 for source 1 and 120 otherwise; both
        // are sent as names in currentRequestSubTaskValue.
        if (isPosterGenerationActive() && promptText.trim().isNotBlank()) {
            return if (currentSource == 1) {
                121
            } else {
                120
            }
        }
        return currentSubTaskType()
    }

    private fun currentRequestSubTaskValue(): Any {
        return when (val subTaskType = currentRequestSubTaskType()) {
            120 -> "TASK_SUB_TYPE_TEXT_GEN_POSTER"
            121 -> "TASK_SUB_TYPE_IMAGE_GEN_POSTER"
            else -> generationRequestSubTask(subTaskType)
        }
    }

    private fun currentModel(): String {
        // Task type 49 picks one of two model ids by source; every other task type shares one
        // model id.
        return if (currentTaskType == 49 && currentSource == 1) {
            "hunyuan-video-1.5-i2v-720p-tob-v1.0.1"
        } else if (currentTaskType == 49) {
            "hunyuan-video-1.5-t2v-720p-tob-v1.0.0"
        } else {
            "HY-Image-v3.0-I2I-ToB-v1.0.0"
        }
    }

    private fun selectedTargetSize(): Pair<Int, Int>? {
        // Expects "WIDTHxHEIGHT" with a lowercase x, so "1024x768" gives (1024, 768); any other
        // shape gives null.
        val parts = selectedResolution()?.code.orEmpty().split("x")
        if (parts.size != 2) return null
        val width = parts[0].toIntOrNull() ?: return null
        val height = parts[1].toIntOrNull() ?: return null
        return width to height
    }

    private fun selectOneToOneResolution() {
        oneToOneResolution()?.let { selectedResolution ->
            setSelectedResolutionCode(selectedResolution.code)
        }
    }

    private fun enforceOneToOneResolutionForNineGrid() {
        if (isNineGridGenerationActive()) selectOneToOneResolution()
    }

    /**
     * The default resolution is restored only when leaving nine-grid mode, so a user's choice
     * outside that mode is kept.
     */
    private fun syncResolutionForNineGridMode(previousNineGridActive: Boolean) {
        if (isNineGridGenerationActive()) {
            selectOneToOneResolution()
        } else if (previousNineGridActive) {
            selectDefaultResolution()
        }
    }

    private fun isOneToOneResolutionCode(code: String): Boolean {
        // Any positive square code counts, so "1024X1024" matches even when it is not the listed
        // one-to-one entry.
        return oneToOneResolution()?.code == code || isSquareResolutionCode(code)
    }

    private fun isSquareResolutionCode(code: String): Boolean {
        val parts = code.trim().lowercase().split("x")
        if (parts.size != 2) return false
        val width = parts[0].toIntOrNull() ?: return false
        val height = parts[1].toIntOrNull() ?: return false
        return width > 0 && width == height
    }

    private fun parsePageData(entryData: JSONObject?): GenerationPageData {
        return if (entryData == null) {
            GenerationPageData()
        } else {
            // Malformed entry data falls back to default page data instead of throwing.
            runCatching {
                json.decodeFromString<GenerationPageData>(entryData.toString())
            }.getOrElse {
                GenerationPageData()
            }
        }
    }

    private fun parseEntryReferenceImage(rawJson: String): GenerationReferImage? {
        if (rawJson.isBlank()) return null
        val data = parseBridgeJson(rawJson) ?: return null
        val rawResourceType = data.opt("resource_type")
        // resourceType defaults to an asset, while rawResourceType keeps the original, possibly
        // null, value.
        val image = GenerationReferImage(
            resourceId = data.optStringByKeys("resource_id", "asset_id", "id"),
            resourceType = rawResourceType?.toString().orEmpty().ifBlank { "RESOURCE_TYPE_ASSET" },
            rawResourceType = rawResourceType,
            url = data.optStringByKeys("url", "cdn_url", "cdnUrl", "image_url", "imageUrl", "resource_url", "resourceUrl"),
        )
        // An image with neither id nor url is discarded.
        return image.takeIf { it.resourceId.isNotBlank() || it.url.isNotBlank() }
    }

    private fun payloadCandidates(payloadManager: JSONObject): List<JSONObject> {
        val candidates = mutableListOf<JSONObject>()
        // Adds each distinct object instance only once.
        fun addCandidate(obj: JSONObject?) {
            if (obj != null && candidates.none { it === obj }) candidates.add(obj)
        }

        // Candidates are listed outermost first: the manager, its payload_info and that object's
        // payload, then its payload and that object's payload_info.
        addCandidate(payloadManager)
        payloadManager.optJSONObject("payload_info")?.let { part ->
            addCandidate(part)
            addCandidate(part.optJSONObject("payload"))
        }
        payloadManager.optJSONObject("payload")?.let { payload ->
            addCandidate(payload)
            addCandidate(payload.optJSONObject("payload_info"))
        }
        return candidates
    }

    private fun payloadStringByKeys(payload: JSONObject, vararg keys: String): String {
        for (key in keys) {
            val value = payload.optString(key, "")
            // A literal "null" string is treated as missing.
            if (value.isNotBlank() && value != "null") return value
        }
        return ""
    }

    private fun parseVariableImages(payload: JSONObject): List<GenerationReferImage> {
        val images = mutableListOf<GenerationReferImage>()
        val keys = payload.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val value = payload.optJSONObject(key) ?: continue
            val rawResourceType = value.opt("resource_type")
            val image = GenerationReferImage(
                resourceId = value.optStringByKeys("resource_id", "asset_id", "id"),
                resourceType = rawResourceType?.toString().orEmpty(),
                rawResourceType = rawResourceType,
                url = value.optStringByKeys("url", "cdn_url", "cdnUrl", "image_url", "imageUrl", "resource_url", "resourceUrl"),
            )
            // Only variables typed as images are kept, in the order keys() returns them.
            if (isImageVariableResourceType(rawResourceType)) {
                images.add(image)
            }
        }
        return images
    }

    private fun isImageVariableResourceType(rawResourceType: Any?): Boolean {
        return rawResourceType?.toString().orEmpty() == "I2V_VARIABLE_TYPE_IMAGE"
    }

    private fun payloadRawValue(value: Any?): String {
        val text = value?.toString().orEmpty()
        return if (text == "null") "" else text
    }

    private fun resolvePayloadTaskType(rawValue: Any?): Int? {
        return when (rawValue) {
            null -> null
            is Number -> {
                // Try the string mapping first, then fall back to the positive integer value.
                val fromString = TaskTypeMapping.taskTypeStrToNum(rawValue.toString())
                // The number is first looked up through its text form in the task type mapping;
                // only if that fails is the number itself used, and zero or negative values yield
                // null.
                if (fromString != null) fromString else rawValue.toInt().takeIf { it > 0 }
            }
            is String -> TaskTypeMapping.taskTypeStrToNum(rawValue)
            else -> TaskTypeMapping.taskTypeStrToNum(rawValue.toString())
        }
    }

    private fun resolvePayloadSubTaskType(rawValue: Any?): Int? {
        return when (rawValue) {
            null -> null
            is Number -> rawValue.toInt().takeIf { it > 0 }
            is String -> TaskTypeMapping.taskSubTypeStrToNum(rawValue)
            else -> TaskTypeMapping.taskSubTypeStrToNum(rawValue.toString())
        }
    }

    internal fun parseUploadResult(body: JSONObject?): GenerationUploadResult {
        val data = body?.optJSONObject("data")
        // Success requires both success true and a data object; otherwise only the message is
        // kept, or "" when the body is null.
        return if (body?.optBoolean("success", false) == true && data != null) {
            GenerationUploadResult(
                success = true,
                assetId = data.optStringByKeys("assetId", "asset_id", "id"),
                imageUrl = data.optStringByKeys("imageUrl", "cdnUrl", "cdn_url"),
                message = body.optString("message")
            )
        } else {
            GenerationUploadResult(success = false, message = body?.optString("message").orEmpty())
        }
    }
}
