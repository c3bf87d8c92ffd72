package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.base.BasePager
import com.miravik.kuikly.shared.components.tracking.AppEventTracker
import com.miravik.kuikly.shared.model.ArtworkInfoData
import com.miravik.kuikly.shared.model.ArtworkSourceExtra
import com.miravik.kuikly.shared.model.AssetItemStatus
import com.miravik.kuikly.shared.model.AssetItemUiModel
import com.miravik.kuikly.shared.model.GenerationPageData
import com.miravik.kuikly.shared.utils.ArtworkJumpHelper
import com.miravik.kuikly.shared.utils.TaskTypeMapping
import com.miravik.kuikly.shared.utils.UserInfoHelper
import com.tencent.kuikly.core.base.ViewRef
import com.tencent.kuikly.core.coroutines.delay
import com.tencent.kuikly.core.coroutines.launch
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.PageListView
import kotlinx.serialization.json.Json

class AssetPreviewPage : BasePager() {
    private val json: Json =
        Json {
            ignoreUnknownKeys = true
            encodeDefaults = false
            isLenient = true
        }

    /**
     * Each restart increments this, and a polling loop keeps running only while its captured value
     * still matches, so older loops end after their next check.
     */
    private var pollingVersion = 0
    private var pageListRef: ViewRef<PageListView<*, *>>? =
        null

    private suspend fun refreshCurrentItemFromServer() {
        val current = currentItem() ?: return
        if (current.taskId.isBlank()) return
        val result =
            repository.loadPreviewByIdentity(
                taskId = current.taskId,
                subTaskId = current.subTaskId,
                assetId = current.assetId,
            )
        // A failed or empty lookup leaves the current items unchanged.
        if (!result.success || result.items.isEmpty()) {
            return
        }
        // With at most one item, the whole list is replaced by the server result and its own
        // initial index.
        if (items.size <= 1) {
            applyPreviewItems(result.items, result.initialIndex)
            return
        }

        // With several items, only the entry matching the current identity is swapped in. Index 0
        // is the fallback when no entry matches.
        val resolvedIndex =
            repository.resolveInitialPreviewIndex(
                items = result.items,
                taskId = current.taskId,
                subTaskId = current.subTaskId,
                assetId = current.assetId,
                fallbackIndex = 0,
            )
        val updated =
            result.items.getOrNull(resolvedIndex)
                ?: result.items.first()
        // The replacement goes into the same slot, so the list size and the current index stay
        // unchanged. It is skipped if the index is no longer in range.
        if (currentIndex in items.indices) {
            items.removeAt(currentIndex)
            items.add(currentIndex, updated)
            syncActiveItem()
        }
    }

    private fun restartPollingIfNeeded() {
        // Bumping the version makes any earlier polling loop stop.
        pollingVersion += 1
        val currentVersion = pollingVersion
        // Polling starts only while the page is visible and the current item is still generating.
        if (!pageVisible || currentItem()?.status != AssetItemStatus.GENERATING) {
            return
        }

        lifecycleScope.launch {
            while (pageVisible && currentVersion == pollingVersion) {
                val current = currentItem()
                if (current?.status != AssetItemStatus.GENERATING) {
                    return@launch
                }
                delay(4000)
                // The wait lasts 4000 ms, and the page may be hidden or polling restarted during
                // it, so both are checked again before the request.
                if (!pageVisible || currentVersion != pollingVersion) {
                    return@launch
                }
                refreshCurrentItemFromServer()
            }
        }
    }

    private fun syncCurrentPreviewPage(animated: Boolean) {
        // Does nothing until the list view reference is bound.
        pageListRef?.view?.scrollToPageIndex(currentIndex, animated)
    }

    suspend fun handleEdit() {
        val item = currentItem() ?: return
        if (!canEditItem(item) || isActionLoading) {
            return
        }
        val enableImageToImageEdit = item.status == AssetItemStatus.SUCCESS && shouldForceImageToImageEdit(item)
        // A task type of "12" is treated as video. Video items skip the entry tracking and open
        // creation through the artwork jump instead.
        val isVideoItem = item.taskType.trim() == "12"
        if (!isVideoItem) {
            AppEventTracker.reportGenerationEntryClick(bridge, "asset_detail", "re_edit")
        }
        val trimmedAssetId = (item.assetId ?: "").trim()
        val referImageUrl = resolveItemReferImageUrl(item)
        // Image-to-image edit needs a reference URL, so it stops here, before the login prompt,
        // when none can be resolved.
        if (enableImageToImageEdit && referImageUrl.isBlank()) {
            bridge.toast("\u670d\u52a1\u5668\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5")
            return
        }
        if (!UserInfoHelper.ensureLoggedIn(bridge, "\u670d\u52a1\u5668\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5")) {
            return
        }
        // Blocks repeat taps, since both handlers return early while this is set.
        isActionLoading = true
        val payloadJson = if (enableImageToImageEdit) {
            buildImageToImagePayload(item, referImageUrl, trimmedAssetId)
        } else {
            repository.resolveCreationPayload(item)
        }
        if (isVideoItem) {
            ArtworkJumpHelper.jumpToCreationFromArtwork(
                item = item.toArtworkInfoData(payloadJson),
                fromPage = "asset_preview",
                routerModule = router,
                bridge = bridge,
            )
            isActionLoading = false
            return
        }

        if (enableImageToImageEdit) {
            trimmedAssetId.isBlank()
        }

        // When the type mapping returns null, the task type defaults to 48 and the sub type to 95.
        val pageData = GenerationPageData(
            tabId = "asset",
            taskId = item.taskId.ifBlank { "" },
            payloadJson = payloadJson ?: "",
            taskType = editTaskType(item, enableImageToImageEdit) ?: 48,
            subTaskType = editSubTaskType(item, enableImageToImageEdit) ?: 95,
        )
        router.openPage("creation_generation_page", JSONObject(json.encodeToString(GenerationPageData.serializer(), pageData)))
        isActionLoading = false
    }

    /**
     * The media URL is preferred over the CDN URL when it is not blank, and the thumbnail also
     * serves as the cover.
     */
    private fun AssetItemUiModel.toArtworkInfoData(payloadJson: String?): ArtworkInfoData = ArtworkInfoData(
        assetId = assetId ?: "",
        assetType = "ASSET_TYPE_VIDEO",
        taskId = taskId,
        taskType = taskType,
        title = title,
        cdnUrl = mediaUrl.ifBlank { cdnUrl },
        thumbnailUrl = thumbnailUrl,
        coverUrl = thumbnailUrl,
        extra = ArtworkSourceExtra(
            taskId = taskId,
            subTaskId = subTaskId ?: "",
            taskType = taskType,
            payloadJsonObject = parsePayloadObject(payloadJson),
        ),
    )

    suspend fun handleReferenceGeneration() {
        val item = currentItem() ?: return
        if (!canReferenceGenerateItem(item) || isActionLoading) {
            return
        }
        AppEventTracker.reportGenerationEntryClick(bridge, "asset_detail", "reference_image")
        val referenceImage = referenceGenerationImage(item)
        if (referenceImage == null) {
            bridge.toast("\u670d\u52a1\u5668\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5")
            return
        }
        if (!UserInfoHelper.ensureLoggedIn(bridge, "\u670d\u52a1\u5668\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5")) {
            return
        }

        isActionLoading = true
        val pageData = GenerationPageData(
            tabId = "asset",
            taskId = item.taskId.ifBlank { item.assetId ?: "" },
            payloadJson = buildReferenceGenerationPayload(item, referenceImage),
            taskType = 48,
            subTaskType = referenceGenerationSubTaskType(item),
            referenceImageJson = toJsonObject(referenceImage).toString(),
        )
        router.openPage("creation_generation_page", JSONObject(json.encodeToString(GenerationPageData.serializer(), pageData)))
        isActionLoading = false
    }

    /**
     * Forced when the sub type is "117" or its name (compared case-insensitively), or when the
     * payload has task_sub_type 117 or a "markers" key.
     */
    private fun shouldForceImageToImageEdit(item: AssetItemUiModel): Boolean {
        val normalizedSubTaskType = item.subTaskType.trim().uppercase()
        if (normalizedSubTaskType == "117" || normalizedSubTaskType == "TASK_SUB_TYPE_IMAGE_EDITOR") {
            return true
        }
        val payloadJson = parsePayloadObject(item.payloadJson)
        val taskSubType = intValue(payloadJson, "task_sub_type")
        return taskSubType == 117 || payloadJson?.containsKey("markers") == true
    }

    private fun editTaskType(item: AssetItemUiModel, enableImageToImageEdit: Boolean): Int? =
        if (enableImageToImageEdit) {
            TaskTypeMapping.taskTypeStrToNum("TASK_TYPE_GEN_IMAGE")
        } else {
            TaskTypeMapping.taskTypeStrToNum(item.taskType)
        }

    private fun editSubTaskType(item: AssetItemUiModel, enableImageToImageEdit: Boolean): Int? =
        if (enableImageToImageEdit) {
            TaskTypeMapping.taskSubTypeStrToNum("TASK_SUB_TYPE_IMAGE_GEN_IMAGE")
        } else {
            TaskTypeMapping.taskSubTypeStrToNum(item.subTaskType)
        }

    /**
     * The resource URL is preferred, and the preview image URL is used when it is blank.
     */
    private fun redrawImageUrl(item: AssetItemUiModel): String = item.resourceUrl.trim().ifBlank { previewImageUrl(item).trim() }

    /**
     * Returns null when a nine-grid item has no preview or the composed entry is selected, or when
     * the URL or resource id is blank. Nine-grid items use the selected entry's URL and resource
     * id but the item's own size.
     */
    private fun referenceGenerationImage(item: AssetItemUiModel): ReferenceGenerationImage? {
        if (isNineGridReferenceGenerationItem(item)) {
            if (!hasNineGridPreview(item) || isNineGridComposedEntrySelected(item)) {
                return null
            }
            val selected = selectedNineGridPreviewEntry(item)
            val url = selected?.url?.trim().orEmpty()
            val resourceAssetId = selected?.resourceAssetId?.trim().orEmpty()
            return if (url.isBlank() || resourceAssetId.isBlank()) {
                null
            } else {
                ReferenceGenerationImage(
                    url = url,
                    resourceId = resourceAssetId,
                    width = item.width,
                    height = item.height,
                )
            }
        }

        val url = redrawImageUrl(item)
        val resourceId = item.assetId?.trim().orEmpty()
        return if (url.isBlank() || resourceId.isBlank()) {
            null
        } else {
            ReferenceGenerationImage(
                url = url,
                resourceId = resourceId,
                width = item.width,
                height = item.height,
            )
        }
    }

}
