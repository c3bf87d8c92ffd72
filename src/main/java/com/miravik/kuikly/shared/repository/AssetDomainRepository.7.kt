package com.miravik.kuikly.shared.repository

import com.miravik.kuikly.shared.model.ArtworkSourceExtra
import com.miravik.kuikly.shared.model.AssetItemStatus
import com.miravik.kuikly.shared.model.AssetItemUiModel
import com.miravik.kuikly.shared.model.AssetNineGridAsset
import com.miravik.kuikly.shared.model.AssetNineGridRelation
import com.miravik.kuikly.shared.model.AssetSourceItem
import com.miravik.kuikly.shared.model.AssetTaskResource
import com.miravik.kuikly.shared.model.TemplateRankingItem
import com.miravik.kuikly.shared.utils.TaskTypeMapping
import com.miravik.kuikly.shared.utils.stringValue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

class AssetDomainRepository(
    private val json: Json = defaultAssetDomainJson()
) {

    /**
     * The numeric values are compared as strings against assetType in mediaTypeFromAssetType.
     */
    enum class AssetType(val value: Int) {
        ASSET_TYPE_UNKNOWN(0),
        ASSET_TYPE_TEXT(1),
        ASSET_TYPE_IMAGE(2),
        ASSET_TYPE_VIDEO(3),
        ASSET_TYPE_AUDIO(4)
    }

    // Newest first; items with equal time keep their original order.
    private fun sortTasks(list: List<AssetSourceItem>): List<AssetSourceItem> {
        // Empty and single-item lists are returned as the same instance, unsorted.
        if (list.size <= 1) {
            return list
        }
        // Each timestamp is parsed once per item rather than once per comparison. The original
        // index is kept as the tie-breaker so equal times keep input order.
        val entries = buildList(list.size) {
            list.forEachIndexed { index, item ->
                add(
                    CreatedTimeSortEntry(
                        value = item,
                        timeMs = parseCreatedTimeToMs(resolvedCreatedTime(item)),
                        index = index
                    )
                )
            }
        }
        return entries
            .sortedWith(
                compareByDescending<CreatedTimeSortEntry> { it.timeMs }
                    .thenBy { it.index }
            )
            .map { it.value }
    }

    private fun resolvedNineGridRelation(
        item: AssetSourceItem,
        result: AssetTaskResource? = item.resultInfo?.resource,
        templateItem: AssetSourceItem? = null
    ): AssetNineGridRelation? {
        // The task's own result wins over the item, and the item wins over its template. Within
        // each source, the result extra is checked before the plain extra.
        return result?.extra?.nineGridRelation
            ?: item.extra?.nineGridRelation
            ?: templateItem?.resultInfo?.resource?.extra?.nineGridRelation
            ?: templateItem?.extra?.nineGridRelation
    }

    private fun nineGridRelationFromPayload(payload: JsonElement): AssetNineGridRelation? {
        val obj = payloadObject(payload) ?: return null
        // Both snake_case and camelCase keys are accepted. A malformed relation yields null
        // instead of throwing.
        val relationElement = obj["nine_grid_relation"] ?: obj["nineGridRelation"] ?: return null
        return runCatching {
            json.decodeFromJsonElement(AssetNineGridRelation.serializer(), relationElement)
        }.getOrNull()
    }

    private fun fallbackTemplateNineGridRelation(
        item: TemplateRankingItem,
        payload: JsonElement
    ): AssetNineGridRelation? {
        val obj = payloadObject(payload)
        val relationType = obj?.stringValue("nine_grid_type").orEmpty()
        // The payload's task_sub_type overrides the item's only when non-blank.
        val taskSubType = obj?.stringValue("task_sub_type")
            .orEmpty()
            .ifBlank { item.taskSubType }
        val taskSubTypeNum = TaskTypeMapping.taskSubTypeStrToNum(taskSubType)
        val looksLikeNineGrid = relationType.isNotBlank() || taskSubTypeNum == 119
        if (!looksLikeNineGrid) {
            return null
        }
        val sourceUrl = firstNonBlank(
            item.cdnUrl,
            item.previewCdnUrl,
            item.coverImageUrl
        )
        // A relation is built only when a usable source image exists. It carries just the source,
        // with no grid entries.
        if (sourceUrl.isBlank()) {
            return null
        }
        return AssetNineGridRelation(
            source = AssetNineGridAsset(
                url = sourceUrl,
                templateId = item.templateId
            )
        )
    }

    private fun buildUiItem(
        id: String,
        sourceId: String,
        type: String,
        status: AssetItemStatus,
        title: String = "",
        subtitle: String = "",
        prompt: String = "",
        coverUrl: String = "",
        progress: Int = 0,
        statusText: String = "",
        isSelected: Boolean = false,
        extraTag: String = "",
        imageUrl: String? = null,
        errorMessage: String? = null,
        createdTime: String = "",
        updatedTime: String = "",
        taskId: String = "",
        taskSubType: String = "",
        width: Int = 0,
        height: Int = 0,
        ratio: String = "",
        sourceUrl: String = "",
        thumbnailUrl: String = "",
        isVideo: Boolean = false,
        imageCount: Int = 0,
        nineGridRelation: AssetNineGridRelation? = null
    ): AssetItemUiModel {
        return AssetItemUiModel(
            id = id,
            sourceId = sourceId,
            type = type,
            status = status,
            title = title,
            subtitle = subtitle,
            prompt = prompt,
            coverUrl = coverUrl,
            progress = progress,
            statusText = statusText,
            isSelected = isSelected,
            extraTag = extraTag,
            imageUrl = imageUrl,
            errorMessage = errorMessage,
            createdTime = createdTime,
            updatedTime = updatedTime,
            taskId = taskId,
            taskSubType = taskSubType,
            width = width,
            height = height,
            ratio = ratio,
            sourceUrl = sourceUrl,
            thumbnailUrl = thumbnailUrl,
            imageCount = imageCount,
            isVideo = isVideo,
            nineGridRelation = nineGridRelation
        )
    }

    private fun taskThumbnailUrl(
        mediaTypeName: String,
        result: AssetTaskResource?,
        raw: AssetSourceItem,
        templateItem: AssetSourceItem? = null
    ): String {
        // Videos take only cover images, never the video file itself, so the thumbnail is blank
        // when no cover exists.
        return if (mediaTypeName == "video") {
            firstNonBlank(result?.coverUrl, raw.coverImageUrl, templateItem?.coverImageUrl)
        } else {
            // Images prefer the preview URL over the full CDN URL, and the template is used only
            // after every field of this task.
            firstNonBlank(
                result?.previewCdnUrl,
                raw.previewCdnUrl,
                result?.cdnUrl,
                raw.cdnUrl,
                result?.url,
                result?.watermarkedCdnUrl,
                raw.watermarkedCdnUrl,
                raw.coverImageUrl,
                result?.coverUrl,
                templateItem?.previewCdnUrl,
                templateItem?.cdnUrl,
                templateItem?.coverImageUrl,
                templateItem?.watermarkedCdnUrl
            )
        }
    }

    private fun taskMediaUrl(
        mediaTypeName: String,
        result: AssetTaskResource?,
        raw: AssetSourceItem,
        templateItem: AssetSourceItem? = null
    ): String {
        return if (mediaTypeName == "video") {
            firstNonBlank(
                result?.watermarkedCdnUrl,
                result?.url,
                result?.cdnUrl,
                raw.cdnUrl,
                result?.previewCdnUrl,
                raw.previewCdnUrl,
                raw.coverImageUrl,
                result?.coverUrl,
                raw.watermarkedCdnUrl,
                templateItem?.cdnUrl,
                templateItem?.previewCdnUrl,
                templateItem?.coverImageUrl,
                templateItem?.watermarkedCdnUrl
            )
        } else {
            // For images the template's watermarked URL ranks ahead of this task's unwatermarked
            // URLs, so a watermarked version wins whenever any exists.
            firstNonBlank(
                result?.watermarkedCdnUrl,
                raw.watermarkedCdnUrl,
                templateItem?.watermarkedCdnUrl,
                result?.url,
                result?.cdnUrl,
                raw.cdnUrl,
                result?.previewCdnUrl,
                raw.previewCdnUrl,
                raw.coverImageUrl,
                result?.coverUrl,
                templateItem?.cdnUrl,
                templateItem?.previewCdnUrl,
                templateItem?.coverImageUrl
            )
        }
    }

    private fun mediaTypeFromTaskType(taskType: String): String {
        val taskTypeNum = TaskTypeMapping.taskTypeStrToNum(taskType)
        // Numeric task types are checked first. An unmapped or null number falls through to a
        // case-insensitive "VIDEO" substring test, and everything else is treated as image.
        if (taskTypeNum != null && taskTypeNum in setOf(12, 20, 21, 26, 28, 31, 5, 43, 55, 41, 49, 4, 50)) {
            return "video"
        }
        if (taskTypeNum != null && taskTypeNum in setOf(10, 11, 35, 36, 25, 48)) {
            return "image"
        }
        val upper = taskType.uppercase()
        return if (upper.contains("VIDEO")) "video" else "image"
    }

    private fun mediaTypeFromAssetType(assetType: String, taskType: String): String {
        return when {
            // Accepts either the enum name or its numeric value as a string, for example "3" for
            // video, so both encodings of assetType resolve the same way.
            assetType == "ASSET_TYPE_VIDEO" || assetType == AssetType.ASSET_TYPE_VIDEO.value.toString() -> "video"
            assetType == "ASSET_TYPE_IMAGE" || assetType == AssetType.ASSET_TYPE_IMAGE.value.toString() -> "image"
            else -> mediaTypeFromTaskType(taskType)
        }
    }

    private fun resolveStatus(status: String): AssetItemStatus {
        // Anything not listed, including an empty or unrecognised status, maps to FAILED. Partial
        // success counts as SUCCESS.
        return when (status) {
            "TASK_STATUS_SUCCESS", "TASK_STATUS_PART_SUCCESS", "20", "21" -> AssetItemStatus.SUCCESS
            "TASK_STATUS_WAITING_PENDING",
            "TASK_STATUS_WAITING_OVER_LIMIT",
            "TASK_STATUS_PROCESSING",
            "0", "10", "11", "12", "13", "14", "15",
            "TASK_STATUS_UNKNOWN",
            "TASK_STATUS_WAITING_QUEUE",
            "TASK_STATUS_RETRYING",
            "TASK_STATUS_WAITING" -> AssetItemStatus.GENERATING
            else -> AssetItemStatus.FAILED
        }
    }

    private fun statusText(
        rawStatus: String,
        status: AssetItemStatus,
        errorMessage: String,
        mediaType: String,
        progressValue: Double
    ): String {
        return when (status) {
            AssetItemStatus.GENERATING -> generateGeneratingText(
                status = rawStatus,
                customText = errorMessage,
                mediaType = mediaType,
                progressValue = progressValue
            )
            // An empty error message falls back to the generic failure text.
            AssetItemStatus.FAILED -> errorMessage.ifBlank { "生成失败" }
            AssetItemStatus.SUCCESS -> "已完成"
        }
    }

    private fun generateGeneratingText(
        status: String,
        customText: String,
        mediaType: String,
        progressValue: Double
    ): String {
        // A non-blank customText (the task's error message) replaces the default text even while
        // generating.
        val customMessage = customText.ifBlank {
            val typeText = if (mediaType == "video") "视频" else "图片"
            "$typeText${if (isQueueingStatus(status)) "排队中..." else "生成中..."}"
        }.trim()
        val progress = progressForStatus(
            status = AssetItemStatus.GENERATING,
            progressValue = progressValue
        )
        // Queued tasks never show a percentage.
        return if (!isQueueingStatus(status) && progress > 0) {
            "$customMessage\n$progress%"
        } else {
            customMessage
        }
    }

    private fun isQueueingStatus(status: String): Boolean {
        // This must stay a subset of the GENERATING statuses in resolveStatus, or a non-generating
        // task would get queue wording.
        return when (status) {
            "TASK_STATUS_WAITING_PENDING",
            "TASK_STATUS_WAITING_OVER_LIMIT",
            "TASK_STATUS_UNKNOWN",
            "TASK_STATUS_WAITING_QUEUE",
            "TASK_STATUS_RETRYING",
            "TASK_STATUS_WAITING",
            "0", "10", "12", "13", "14", "15" -> true
            else -> false
        }
    }

    private fun progressForStatus(status: AssetItemStatus, progressValue: Double): Int {
        return when (status) {
            AssetItemStatus.GENERATING -> {
                if (progressValue <= 0.0) {
                    0
                } else {
                    // Any positive value shows at least 1% and at most 99%, so 100% is never shown
                    // while generating: 0.4 gives 1, 42.7 gives 42, 150 gives 99. Zero or negative
                    // values give 0, which suppresses the percentage line.
                    progressValue.toInt().coerceIn(1, 99)
                }
            }
            AssetItemStatus.SUCCESS -> 0
            AssetItemStatus.FAILED -> 0
        }
    }

    private fun promptFromPayload(payload: JsonElement?): String? {
        // A null payload is passed through to parsePayloadPrompt unchanged.
        return ArtworkSourceExtra(payload = payload).parsePayloadPrompt()
    }

}
