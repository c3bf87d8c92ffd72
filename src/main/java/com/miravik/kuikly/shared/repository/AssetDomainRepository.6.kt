package com.miravik.kuikly.shared.repository

import com.miravik.kuikly.shared.model.AssetItemStatus
import com.miravik.kuikly.shared.model.AssetItemUiModel
import com.miravik.kuikly.shared.model.AssetSourceItem
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class AssetDomainRepository {

    /**
     * Unknown keys are ignored so extra server fields don't break decoding. With explicitNulls
     * off, null fields are omitted on encode, and missing nullable keys decode as null.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    fun mergeTasks(
        existing: List<AssetSourceItem>,
        fresh: List<AssetSourceItem>,
        isAssetCollection: Boolean
    ): List<AssetSourceItem> {
        // An empty fresh list returns existing as it is, so sortTasks is skipped even when
        // isAssetCollection is false.
        if (fresh.isEmpty()) return existing
        val currentByMergeKey = existing
            .associateBy(::sourceMergeKey)
        // A LinkedHashMap keeps the slot where a key was first inserted, so a fresh item that
        // replaces an existing one stays in the existing item's position. Keys that are new are
        // appended at the end. For example, existing [A, B] and fresh [B', C] give [A, B' with
        // fallbacks from B, C] before any sorting.
        val mergedByMergeKey = LinkedHashMap<String, AssetSourceItem>()
        existing.forEach { item ->
            mergedByMergeKey[sourceMergeKey(item)] = item
        }
        fresh.forEach { item ->
            val mergeKey = sourceMergeKey(item)
            // The lookup only checks existing items. If fresh holds a key twice, each copy takes
            // fallbacks from the existing item, not from each other, and the later copy wins.
            val currentTask = currentByMergeKey[mergeKey]
            val mergedTask = if (currentTask == null) {
                item
            } else {
                item.mergeDisplayFallbackFrom(currentTask)
            }
            mergedByMergeKey[mergeKey] = mergedTask
        }
        return if (isAssetCollection) mergedByMergeKey.values.toList() else sortTasks(mergedByMergeKey.values.toList())
    }

    fun replaceTasksPreservingDisplay(
        existing: List<AssetSourceItem>,
        fresh: List<AssetSourceItem>,
        isAssetCollection: Boolean
    ): List<AssetSourceItem> {
        // Returns fresh unchanged and unsorted when either list is empty. Existing items never
        // appear in the result; they only supply display fallbacks, so any task missing from fresh
        // is dropped.
        if (existing.isEmpty() || fresh.isEmpty()) return fresh
        val currentByMergeKey = existing.associateBy(::sourceMergeKey)
        val merged = fresh.map { item ->
            val currentTask = currentByMergeKey[sourceMergeKey(item)]
            if (currentTask == null) item else item.mergeDisplayFallbackFrom(currentTask)
        }
        return if (isAssetCollection) merged else sortTasks(merged)
    }

    /**
     * Matches by UI id. Only fresh items are returned, and existing items only fill in display
     * fallbacks.
     */
    fun stabilizeListItems(
        existing: List<AssetItemUiModel>,
        fresh: List<AssetItemUiModel>
    ): List<AssetItemUiModel> {
        if (existing.isEmpty() || fresh.isEmpty()) return fresh
        val currentById = existing.associateBy { it.id }
        return fresh.map { item ->
            currentById[item.id]?.let { item.mergeDisplayFallbackFrom(it) } ?: item
        }
    }

    fun shouldPoll(items: List<AssetItemUiModel>): Boolean {
        // Placeholder and sub task items count, so any single GENERATING entry keeps polling on.
        return items.any { it.status == AssetItemStatus.GENERATING }
    }

    fun collectPendingTaskIds(tasks: List<AssetSourceItem>): List<String> {
        return tasks
            .mapNotNull { task ->
                if (isAssetCollectionSource(task)) return@mapNotNull null
                // A task counts as pending when it or any of its sub tasks resolves to GENERATING.
                // Asset collection entries are never pending, and blank ids are skipped.
                val taskGenerating = resolveStatus(task.displayStatus) == AssetItemStatus.GENERATING
                val subTaskGenerating = task.subTasks.any { resolveStatus(it.displayStatus) == AssetItemStatus.GENERATING }
                val id = resolvedTaskId(task)
                if (id.isNotBlank() && (taskGenerating || subTaskGenerating)) id else null
            }
            .distinct()
    }

    fun buildListItems(
        tasks: List<AssetSourceItem>,
        isAssetCollection: Boolean
    ): List<AssetItemUiModel> {
        return mapTasksToUiItems(allTasks = tasks, keepSourceOrder = isAssetCollection)
    }

    fun buildPreviewItems(
        tasks: List<AssetSourceItem>
    ): List<AssetItemUiModel> {
        return mapTasksToUiItems(allTasks = tasks, keepSourceOrder = true)
    }

    fun encodePreviewItems(items: List<AssetItemUiModel>): String {
        return json.encodeToString(ListSerializer(AssetItemUiModel.serializer()), items)
    }

    private fun firstNonBlank(vararg values: String?): String {
        // Returns an empty string when every value is null or blank.
        return values.firstOrNull { !it.isNullOrBlank() }.orEmpty()
    }

    /**
     * Blank input or any decode failure yields an empty list instead of throwing.
     */
    fun decodePreviewItems(raw: String?): List<AssetItemUiModel> {
        if (raw.isNullOrBlank()) return emptyList()
        return runCatching {
            json.decodeFromString(ListSerializer(AssetItemUiModel.serializer()), raw)
        }.getOrNull().orEmpty()
    }

    fun decodeTaskList(raw: String?): List<AssetSourceItem> {
        if (raw.isNullOrBlank()) return emptyList()
        // A failure in parsing or in sortTasks yields an empty list.
        return runCatching {
            val parsed = json.decodeFromString(ListSerializer(AssetSourceItem.serializer()), raw)
            sortTasks(parsed)
        }.getOrNull().orEmpty()
    }

    private fun mapTasksToListItems(
        allTasks: List<AssetSourceItem>,
        isAssetCollection: Boolean
    ): List<AssetItemUiModel> {
        return mapTasksToUiItems(allTasks = allTasks, keepSourceOrder = isAssetCollection)
    }

    private fun mapTasksToPreviewItems(
        allTasks: List<AssetSourceItem>
    ): List<AssetItemUiModel> {
        return mapTasksToUiItems(allTasks = allTasks)
    }

    private fun mapTasksToUiItems(
        allTasks: List<AssetSourceItem>,
        keepSourceOrder: Boolean = false
    ): List<AssetItemUiModel> {
        val result = mutableListOf<AssetItemUiModel>()
        allTasks.forEachIndexed { index, item ->
            logRawAssetUrls(index, item)
            // A collection entry maps to at most one item, while a task entry may expand into
            // several.
            if (isAssetCollectionSource(item)) {
                mapAssetSourceToUiItem(item)?.let(result::add)
            } else {
                result.addAll(mapTaskSourceToUiItems(item))
            }
        }
        // Newest first by created time; equal times keep their original order.
        return if (!keepSourceOrder && result.size > 1) {
            // Sorting runs after sub tasks are flattened. Items from one task share a created
            // time, so they stay in their sub task order.
            result
                .mapIndexed { index, item ->
                    CreatedTimeSortEntry(
                        value = item,
                        timeMs = parseCreatedTimeToMs(item.createdTime),
                        index = index
                    )
                }
                .sortedWith(
                    compareByDescending<CreatedTimeSortEntry> { it.timeMs }
                        .thenBy { it.index }
                )
                .map { it.value }
        } else {
            result
        }
    }

    /**
     * One item per sub task. Without sub tasks, a successful task with a resource gives one item,
     * an unfinished task gives one placeholder, and anything else gives nothing.
     */
    private fun mapTaskSourceToUiItems(item: AssetSourceItem): List<AssetItemUiModel> {
        val result = mutableListOf<AssetItemUiModel>()
        val taskStatus = resolveStatus(item.displayStatus)
        val taskType = resolvedTaskType(item)
        val subTaskType = resolvedSubTaskType(item)
        val mediaType = mediaTypeFromTaskType(taskType)
        val createdTime = resolvedCreatedTime(item)
        val payloadInfo = resolvedPayloadInfo(item)
        val payloadPrompt = promptFromPayload(payloadInfo)
        val payloadReferImageUrl = referImageUrl(payloadInfo)
        // Payload fields are resolved once per task and shared by every sub task item.
        val payloadInfoText = payloadJson(payloadInfo, taskType, subTaskType)

        if (item.subTasks.isNotEmpty()) {
            item.subTasks.forEach { subTask ->
                // A sub task without its own status inherits the parent's status.
                val displayStatus = subTask.displayStatus.ifBlank { item.displayStatus }
                val subStatus = resolveStatus(displayStatus)
                // The sub task's own message wins. If the sub task has its own status and it
                // resolves differently from the parent's, the parent's message would describe
                // another state, so the message is left empty.
                val message = when {
                    subTask.displayMsg.isNotBlank() -> subTask.displayMsg
                    subTask.displayStatus.isNotBlank() && subStatus != taskStatus -> ""
                    else -> item.displayMsg
                }
                // Unfinished sub tasks may lack a resource. Their URLs are then empty and their
                // sizes and share flag are 0.
                val resource = subTask.resultInfo?.resource
                result.add(
                    buildUiItem(
                        id = subTask.taskId.ifBlank { fallbackUiId(item) },
                        title = subTask.taskTitle.ifBlank { item.taskTitle }.ifBlank { "未命名资产" },
                        mediaType = mediaType,
                        status = subStatus,
                        thumbnailUrl = taskThumbnailUrl(mediaType, resource, subTask, item),
                        previewUrl = taskMediaUrl(mediaType, resource, subTask, item),
                        cdnUrl = resource?.cdnUrl.orEmpty(),
                        url = resource?.url.orEmpty(),
                        progress = progressForStatus(subStatus, subTask.progress.percentage),
                        statusText = statusText(displayStatus, subStatus, message, mediaType, subTask.progress.percentage),
                        isQueueing = subStatus == AssetItemStatus.GENERATING && isQueueingStatus(displayStatus),
                        taskId = resolvedTaskId(item),
                        subTaskId = subTask.taskId.takeIf { it.isNotBlank() },
                        assetId = resource?.id?.takeIf { it.isNotBlank() },
                        accountId = item.accountId,
                        taskType = taskType,
                        subTaskType = subTaskType,
                        createdTime = createdTime,
                        width = resource?.width ?: 0,
                        height = resource?.height ?: 0,
                        prompt = payloadPrompt,
                        referImageUrl = payloadReferImageUrl,
                        payloadInfoText = payloadInfoText,
                        isShare = resource?.isShare ?: 0,
                        nineGridRelation = resolvedNineGridRelation(subTask, resource, item)
                    )
                )
            }
        } else {
            val resource = item.resultInfo?.resource
            // A positive task-level flag wins, then a positive resource flag, otherwise 0.
            val isShare = item.isShare.takeIf { it > 0 }
                ?: resource?.isShare?.takeIf { it > 0 }
                ?: 0
            // A successful task without a resource matches neither branch and produces no item at
            // all.
            if (taskStatus == AssetItemStatus.SUCCESS && resource != null) {
                result.add(
                    buildUiItem(
                        id = resolvedSubTaskId(item)
                            .ifBlank { resolvedTaskId(item) }
                            .ifBlank { resource.id }
                            .ifBlank { fallbackUiId(item) },
                        title = item.taskTitle.ifBlank { "未命名资产" },
                        mediaType = mediaType,
                        status = taskStatus,
                        thumbnailUrl = taskThumbnailUrl(mediaType, resource, item),
                        previewUrl = taskMediaUrl(mediaType, resource, item),
                        cdnUrl = resource.cdnUrl,
                        url = resource.url,
                        statusText = statusText(item.displayStatus, taskStatus, item.displayMsg, mediaType, item.progress.percentage),
                        taskId = resolvedTaskId(item),
                        subTaskId = resolvedSubTaskId(item).takeIf { it.isNotBlank() },
                        assetId = resource.id.takeIf { it.isNotBlank() },
                        accountId = item.accountId,
                        taskType = taskType,
                        subTaskType = subTaskType,
                        createdTime = createdTime,
                        width = resource.width,
                        height = resource.height,
                        prompt = payloadPrompt,
                        referImageUrl = payloadReferImageUrl,
                        payloadInfoText = payloadInfoText,
                        isShare = isShare,
                        nineGridRelation = resolvedNineGridRelation(item, resource)
                    )
                )
                return result
            }
            // Unfinished tasks show a single placeholder entry.
            if (taskStatus != AssetItemStatus.SUCCESS) {
                result.add(
                    buildUiItem(
                        id = resolvedTaskId(item).ifBlank { fallbackUiId(item) } + "_placeholder",
                        title = item.taskTitle.ifBlank { "未命名资产" },
                        mediaType = mediaType,
                        status = taskStatus,
                        progress = progressForStatus(taskStatus, item.progress.percentage),
                        statusText = statusText(item.displayStatus, taskStatus, item.displayMsg, mediaType, item.progress.percentage),
                        isQueueing = taskStatus == AssetItemStatus.GENERATING && isQueueingStatus(item.displayStatus),
                        taskId = resolvedTaskId(item),
                        accountId = item.accountId,
                        taskType = taskType,
                        subTaskType = subTaskType,
                        createdTime = createdTime,
                        prompt = payloadPrompt,
                        referImageUrl = payloadReferImageUrl,
                        payloadInfoText = payloadInfoText,
                        isPlaceholder = true,
                        isShare = 0,
                        nineGridRelation = resolvedNineGridRelation(item)
                    )
                )
            }
        }
        return result
    }

    private fun mapAssetSourceToUiItem(item: AssetSourceItem): AssetItemUiModel? {
        val taskType = resolvedTaskType(item)
        val subTaskType = resolvedSubTaskType(item)
        val mediaType = mediaTypeFromAssetType(item.assetType, taskType)
        val payloadInfo = resolvedPayloadInfo(item)
        // Id priority: sub task id, then asset id, then task id, then fallbackUiId.
        val deleteId = resolvedSubTaskId(item).takeIf { it.isNotBlank() }
            ?: item.assetId.takeIf { it.isNotBlank() }
            ?: resolvedTaskId(item).ifBlank { fallbackUiId(item) }
        val resource = item.resultInfo?.resource
        val thumbnailUrl = item.assetThumbnailUrl(mediaType, resource)
        val mediaUrl = item.assetMediaUrl(mediaType, resource)

        // Collection entries are always shown as SUCCESS, and their size comes from meta rather
        // than the resource.
        return buildUiItem(
            id = deleteId,
            title = item.title.ifBlank { item.taskTitle }.ifBlank { "未命名资产" },
            mediaType = mediaType,
            status = AssetItemStatus.SUCCESS,
            thumbnailUrl = thumbnailUrl,
            previewUrl = mediaUrl,
            cdnUrl = item.cdnUrl,
            url = resource?.url.orEmpty(),
            taskId = resolvedTaskId(item),
            subTaskId = resolvedSubTaskId(item).takeIf { it.isNotBlank() },
            assetId = item.assetId.takeIf { it.isNotBlank() },
            accountId = item.accountId,
            taskType = taskType,
            subTaskType = subTaskType,
            createdTime = resolvedCreatedTime(item),
            width = item.meta.width,
            height = item.meta.height,
            prompt = resolvedAssetPrompt(item, payloadInfo),
            referImageUrl = resolvedAssetReferImageUrl(item, payloadInfo),
            payloadInfoText = payloadJson(payloadInfo, taskType, subTaskType),
            isShare = resource?.isShare ?: 0,
            nineGridRelation = resolvedNineGridRelation(item, resource)
        )
    }
}
