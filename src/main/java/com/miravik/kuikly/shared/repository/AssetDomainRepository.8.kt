package com.miravik.kuikly.shared.repository

import com.miravik.kuikly.shared.model.AssetSourceItem
import com.miravik.kuikly.shared.model.AssetTaskProgress
import com.miravik.kuikly.shared.model.AssetTaskResource
import com.miravik.kuikly.shared.model.AssetTaskResultInfo
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive

class AssetDomainRepository(
    private val json: Json,
) {

    // Searches the payload and its nested "payload" / "payload_info" objects for a reference image:
    // first in refer_images, then in image variables, then in source_image_url.
    private fun referImageUrl(element: JsonElement?): String {
        val root = payloadObject(element) ?: return ""
        val candidates = mutableListOf<JsonObject>()
        fun addCandidate(candidate: JsonObject?) {
            // Skips objects equal in content to one already queued, so identical nested copies are
            // scanned only once.
            if (candidate != null && candidate !in candidates) {
                candidates.add(candidate)
            }
        }
        addCandidate(root)
        val payload = root["payload"] as? JsonObject
        addCandidate(payload)
        addCandidate(payload?.get("payload_info") as? JsonObject)
        // All three sources are tried on one candidate before moving to the next, so the root's
        // source_image_url wins over a nested object's refer_images.
        for (candidate in candidates) {
            // Only the first refer image is consulted; later entries are ignored even when the
            // first has no usable URL.
            val firstReferImage = (candidate["refer_images"] as? JsonArray)?.firstOrNull() as? JsonObject
            if (firstReferImage != null) {
                // Key order sets priority: "url" beats "cdn_url", and so on down the list.
                for (key in REFER_IMAGE_URL_KEYS) {
                    val url = firstReferImage[key]?.jsonPrimitive
                        ?.let { contentOrNull(it) }
                        ?.takeUnless { it == "null" }
                        .orEmpty()
                    if (url.isNotBlank()) {
                        return url
                    }
                }
            }
            val variables = candidate["variable"] as? JsonObject
            if (variables != null) {
                // Returns the first image-typed variable with a non-blank url, in the object's key
                // order.
                for (name in variables.keys) {
                    val variable = variables[name] as? JsonObject ?: continue
                    val resourceType = variable["resource_type"]?.jsonPrimitive
                        ?.let { contentOrNull(it) }
                        .orEmpty()
                    if (resourceType == "I2V_VARIABLE_TYPE_IMAGE") {
                        val url = variable["url"]?.jsonPrimitive
                            ?.let { contentOrNull(it) }
                            ?.takeUnless { it == "null" }
                            .orEmpty()
                        if (url.isNotBlank()) {
                            return url
                        }
                    }
                }
            }
            val sourceImageUrl = candidate["source_image_url"]?.jsonPrimitive
                ?.let { contentOrNull(it) }
                ?.takeUnless { it == "null" }
                .orEmpty()
            if (sourceImageUrl.isNotBlank()) {
                return sourceImageUrl
            }
        }
        return ""
    }

    private fun isAssetCollectionSource(item: AssetSourceItem): Boolean {
        return item.assetId.isNotBlank() || item.assetType.isNotBlank() ||
            item.cdnUrl.isNotBlank() || item.previewCdnUrl.isNotBlank() ||
            item.coverImageUrl.isNotBlank() || item.watermarkedCdnUrl.isNotBlank() ||
            item.extra != null
    }

    // Treats empty, "0" and "null" identifiers as missing.
    private fun normalizedIdentity(value: String?): String {
        return value?.trim()
            ?.takeIf { it.isNotEmpty() && it != "0" && !it.equals("null", ignoreCase = true) }
            .orEmpty()
    }

    private fun resolvedTaskId(item: AssetSourceItem): String {
        // Unlike the sub-task id, "0" or "null" here is kept as a real id.
        return item.taskId.ifBlank { item.extra?.taskId.orEmpty() }
    }

    private fun resolvedSubTaskId(item: AssetSourceItem): String {
        return normalizedIdentity(item.extra?.subTaskId)
    }

    private fun resolvedTaskType(item: AssetSourceItem): String {
        return item.taskType.ifBlank { item.extra?.taskType.orEmpty() }
    }

    private fun resolvedSubTaskType(item: AssetSourceItem): String {
        return item.subTaskType.ifBlank { item.extra?.taskSubType.orEmpty() }
    }

    private fun resolvedCreatedTime(item: AssetSourceItem): String {
        return item.createdTime
            .ifBlank { item.createdAt }
            .ifBlank { item.updatedAt }
            .ifBlank { item.lastModTime }
    }

    private fun resolvedPayloadInfo(item: AssetSourceItem): JsonElement? {
        // The first non-null element wins even if it holds no prompt or image; later sources are
        // not consulted.
        return item.payloadInfo ?: item.payload ?: item.extra?.payloadInfo ?: item.extra?.payload
    }

    private fun resolvedAssetPrompt(item: AssetSourceItem, element: JsonElement?): String {
        return promptFromPayload(element).ifBlank { item.extra?.parsePayloadPrompt().orEmpty() }
    }

    private fun resolvedAssetReferImageUrl(item: AssetSourceItem, element: JsonElement?): String {
        return referImageUrl(element)
            .ifBlank { item.extra?.parseReferImageUrl().orEmpty() }
            .ifBlank {
                item.extra?.nineGridRelation?.sourceAssets?.firstOrNull()?.let { asset ->
                    asset.cdnUrl.trim().ifBlank { asset.url.trim() }
                }.orEmpty()
            }
            .ifBlank {
                item.extra?.nineGridRelation?.composedAsset?.let { asset ->
                    asset.cdnUrl.trim().ifBlank { asset.url.trim() }
                }.orEmpty()
            }
    }

    private fun assetMediaUrl(item: AssetSourceItem, category: String, resource: AssetTaskResource?): String {
        if (category == "video") {
            // For video, the resource's watermarked URL is preferred; other categories use the
            // item's own.
            return resource?.watermarkedCdnUrl?.takeIf { it.isNotBlank() }
                ?: item.cdnUrl.takeIf { it.isNotBlank() }
                ?: item.previewCdnUrl.takeIf { it.isNotBlank() }
                ?: item.coverImageUrl.takeIf { it.isNotBlank() }
                ?: ""
        }
        return item.watermarkedCdnUrl.takeIf { it.isNotBlank() }
            ?: item.cdnUrl.takeIf { it.isNotBlank() }
            ?: item.previewCdnUrl.takeIf { it.isNotBlank() }
            ?: item.coverImageUrl.takeIf { it.isNotBlank() }
            ?: ""
    }

    private fun assetThumbnailUrl(item: AssetSourceItem, category: String, resource: AssetTaskResource?): String {
        if (category == "video") {
            // Video thumbnails never fall back to cdnUrl or previewCdnUrl, which point at the
            // video itself.
            return resource?.coverUrl?.takeIf { it.isNotBlank() }
                ?: item.coverImageUrl.takeIf { it.isNotBlank() }
                ?: ""
        }
        return item.previewCdnUrl.takeIf { it.isNotBlank() }
            ?: item.cdnUrl.takeIf { it.isNotBlank() }
            ?: item.coverImageUrl.takeIf { it.isNotBlank() }
            ?: ""
    }

    // Payloads may arrive either as an object or as a JSON string holding one.
    private fun payloadObject(element: JsonElement?): JsonObject? {
        return when (element) {
            is JsonObject -> element
            is JsonPrimitive -> {
                val content = contentOrNull(element) ?: return null
                // A malformed string, or JSON that is not an object, yields null instead of
                // throwing.
                runCatching { json.parseToJsonElement(content) as? JsonObject }.getOrNull()
            }
            else -> null
        }
    }

    private fun sourceMergeKey(item: AssetSourceItem): String {
        if (isAssetCollectionSource(item)) {
            // Sub-task id outranks asset id, and both apply only to asset-collection items. The
            // prefixes keep a sub id from colliding with an equal task or asset id.
            resolvedSubTaskId(item).takeIf { it.isNotBlank() }?.let { return "sub:$it" }
            item.assetId.takeIf { it.isNotBlank() }?.let { return "asset:$it" }
        }
        resolvedTaskId(item).takeIf { it.isNotBlank() }?.let { return "task:$it" }
        return fallbackUiId(item)
    }

    private fun fallbackUiId(item: AssetSourceItem): String {
        // For example, createdTime "t1", blank title, taskTitle "Cat" and accountId "42" give
        // "t1:Cat:42". Items matching on all three share a key.
        return "${resolvedCreatedTime(item)}:${item.title.ifBlank { item.taskTitle }}:${item.accountId}"
    }

    private fun shouldReusePreviousSubTasks(item: AssetSourceItem, previous: AssetSourceItem): Boolean {
        // Previous sub-tasks are carried over only when the new item brings no sub-tasks, result
        // resource or media of its own.
        return item.subTasks.isEmpty() &&
            previous.subTasks.isNotEmpty() &&
            !isAssetCollectionSource(item) &&
            item.resultInfo?.resource == null &&
            item.assetId.isBlank() &&
            item.cdnUrl.isBlank() &&
            item.previewCdnUrl.isBlank() &&
            item.coverImageUrl.isBlank() &&
            item.watermarkedCdnUrl.isBlank()
    }

    /**
     * Zero and blank count as unset. For example, currentStep 0 with fallback 3 gives 3, so a
     * reset to 0 never replaces a known value.
     */
    private fun mergeDisplayFallbackFrom(progress: AssetTaskProgress, fallback: AssetTaskProgress): AssetTaskProgress {
        return progress.copy(
            currentStep = progress.currentStep.takeIf { it > 0 } ?: fallback.currentStep,
            totalSteps = progress.totalSteps.takeIf { it > 0 } ?: fallback.totalSteps,
            percentage = progress.percentage.takeIf { it > 0.0 } ?: fallback.percentage,
            status = progress.status.ifBlank { fallback.status },
        )
    }

    private fun mergeDisplayFallbackFrom(info: AssetTaskResultInfo?, fallback: AssetTaskResultInfo?): AssetTaskResultInfo? {
        if (info == null) {
            return fallback
        }
        if (fallback == null) {
            return info
        }
        // Only the resource is merged; every other field of info is kept.
        return info.copy(mergeDisplayFallbackFrom(info.resource, fallback.resource))
    }

    private fun mergeDisplayFallbackFrom(resource: AssetTaskResource?, fallback: AssetTaskResource?): AssetTaskResource? {
        if (resource == null) {
            return fallback
        }
        if (fallback == null) {
            return resource
        }
        return resource.copy(
            id = resource.id.ifBlank { fallback.id },
            url = resource.url.ifBlank { fallback.url },
            cdnUrl = resource.cdnUrl.ifBlank { fallback.cdnUrl },
            previewCdnUrl = resource.previewCdnUrl.ifBlank { fallback.previewCdnUrl },
            watermarkedCdnUrl = resource.watermarkedCdnUrl.ifBlank { fallback.watermarkedCdnUrl },
            width = resource.width.takeIf { it > 0 } ?: fallback.width,
            height = resource.height.takeIf { it > 0 } ?: fallback.height,
            coverUrl = resource.coverUrl.ifBlank { fallback.coverUrl },
            duration = resource.duration.takeIf { it > 0.0 } ?: fallback.duration,
            isShare = resource.isShare,
            extra = resource.extra ?: fallback.extra,
        )
    }

    companion object {
        private val REFER_IMAGE_URL_KEYS = listOf(
            "url",
            "cdn_url",
            "cdnUrl",
            "image_url",
            "imageUrl",
            "resource_url",
            "resourceUrl",
        )
    }
}
