package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.base.BasePager
import com.miravik.kuikly.shared.model.AssetItemUiModel
import com.miravik.kuikly.shared.model.AssetPreviewPageData
import com.miravik.kuikly.shared.utils.UserInfoHelper
import com.miravik.kuikly.shared.utils.hasEffectiveIdentity
import com.tencent.kuikly.core.base.ViewRef
import com.tencent.kuikly.core.timer.setTimeout
import com.tencent.kuikly.core.views.PageListView
import kotlinx.serialization.json.Json

class AssetPreviewPage : BasePager() {

    private var pageListRef: ViewRef<PageListView<*, *>>? = null
    private var pollingVersion = 0
    private val json = Json { ignoreUnknownKeys = true }

    override fun pageDidAppear() {
        super.pageDidAppear()
        setPageVisible(true)
        logPreviewState("pageDidAppear(beforeSync)")
        // A zero delay runs the sync after this appear callback returns, so the "beforeSync" and
        // "afterSync" logs bracket it.
        setTimeout(pagerId, 0) {
            syncCurrentPreviewPage(force = false)
            logPreviewState("pageDidAppear(afterSync)")
        }
        restartPollingIfNeeded()
    }

    override fun pageDidDisappear() {
        super.pageDidDisappear()
        setPageVisible(false)
        // Every disappear and destroy changes pollingVersion, so a value read before this point no
        // longer equals it.
        pollingVersion++
    }

    override fun pageWillDestroy() {
        super.pageWillDestroy()
        setPageVisible(false)
        pollingVersion++
    }

    private fun initFromPageData() {
        // The local json holds the raw params, so the decoder is reached through this.json.
        val json = pager.pageData.params.toString()
        val data = runCatching {
            this.json.decodeFromString(AssetPreviewPageData.serializer(), json)
        }.getOrNull() ?: AssetPreviewPageData()
        this.source = data.source
        this.selectedItemId = data.selectedItemId
        this.taskId = data.taskId
        this.subTaskId = data.subTaskId
        this.resourceId = data.resourceId
        this.initialIndex = data.initialIndex
        this.previewItemsJson = data.previewItemsJson
        this.taskListJson = data.taskListJson
        this.canDelete = data.canDelete
        setCanEdit(data.canEdit)
        setCanShare(data.canShare)
    }

    private fun resolveIncomingPreviewIndex(list: List<AssetItemUiModel>): Int {
        if (list.isEmpty()) return 0
        val selectedId = selectedItemId?.takeIf { it.hasEffectiveIdentity() }
        val selectedMatches = selectedId
            ?.let { id -> collectMatchIndexes(list) { item -> item.id == id } }
            .orEmpty()
        val selectedPreview = selectedMatches.take(6).joinToString(prefix = "[", postfix = "]")
        subTaskId?.takeIf { it.hasEffectiveIdentity() }?.let { id ->
            debugMatchIndexes(list) { item -> item.subTaskId == id || item.id == id }
        }
        resourceId?.takeIf { it.hasEffectiveIdentity() }?.let { id ->
            debugMatchIndexes(list) { item -> item.assetId == id }
        }
        taskId?.takeIf { it.hasEffectiveIdentity() }?.let { id ->
            debugMatchIndexes(list) { item -> item.taskId == id || item.id == id }
        }
        // Only a single selectedItemId match is used. Duplicates or no match fall through to the
        // repository with initialIndex. The subTask, resource and task matches above are only
        // logged and never change the result.
        if (selectedMatches.size == 1) return selectedMatches.first()
        if (selectedMatches.size > 1) {
            previewDebugLog("resolveIncomingPreviewIndex skip ambiguous selectedItemId matches=$selectedPreview")
        }
        val fallbackIndex = repository.resolveInitialPreviewIndex(
            items = list,
            targetTaskId = taskId,
            targetSubTaskId = subTaskId,
            targetResourceId = resourceId,
            fallbackIndex = initialIndex,
        )
        previewDebugLog("resolveIncomingPreviewIndex fallbackResolvedIndex=$fallbackIndex")
        return fallbackIndex
    }

    private fun applyPreviewItems(list: List<AssetItemUiModel>, anchorIndex: Int) {
        val anchorItem = resolveSwipeAnchorItem(list, anchorIndex)
        val sanitized = sanitizeSwipePreviewItems(list, anchorItem)
        items.clear()
        items.addAll(sanitized)
        // The anchor is looked up again after sanitizing, because its position in the sanitized
        // list can differ from anchorIndex. If it is missing, the raw anchorIndex is used.
        val resolvedIndex = anchorItem
            ?.let { item -> sanitized.indexOfFirst { isSamePreviewItem(it, item) }.takeIf { it >= 0 } }
            ?: anchorIndex
        // With an empty list the upper bound becomes 0, so currentIndex is 0.
        currentIndex = resolvedIndex.coerceIn(0, (items.size - 1).coerceAtLeast(0))
        syncActiveItem()
        syncCurrentPreviewPage(force = false)
        resetActiveImageZoomState()
        resetNineGridState()
        closeInfoDrawer(resetZoom = false)
        previewDebugLog(
            "applyPreviewItems count=${items.size} currentIndex=$currentIndex " +
                "current=${currentItem()?.let(::previewItemDebugSummary) ?: "none"}",
        )
        logPreviewState("applyPreviewItems")
    }

    internal fun ensureCurrentItem(targetItem: AssetItemUiModel) {
        // This does nothing when the target is already current or is not in items.
        if (currentItem()?.id == targetItem.id) return
        val targetIndex = items.indexOfFirst { it.id == targetItem.id }
        if (targetIndex >= 0) changePage(targetIndex)
    }

    internal suspend fun handleDeleteConfirm() {
        // With no pending item, the prompt is cancelled and nothing is deleted. A valid target
        // also closes the prompt before the login check.
        val target = pendingDeleteItem() ?: return handleDeleteCancel()
        if (!canDelete || isActionLoading()) return
        handleDeleteCancel()
        if (!UserInfoHelper.ensureLoggedIn(bridge, "服务器连接失败，请稍后重试")) return

        // subTaskId is used first. taskId is used only for a parent placeholder. Any other item
        // cannot be deleted.
        val deleteId = when {
            !target.subTaskId.isNullOrBlank() -> target.subTaskId
            target.isParentPlaceholder() -> target.taskId
            else -> null
        }
        if (deleteId.isNullOrBlank()) {
            bridge.toast("当前资源暂不可删除")
            return
        }

        setActionLoading(true)
        // The loading flag is cleared whether or not the delete succeeded.
        val result = repository.deleteAsset(deleteId)
        setActionLoading(false)
        if (result.code != 0) {
            bridge.toast("服务器连接失败，请稍后重试")
            return
        }

        closeInfoDrawer(resetZoom = false)
        val targetIndex = items.indexOfFirst { it.id == target.id }
        if (targetIndex >= 0) {
            items.removeAt(targetIndex)
        }

        val deleteAction = bridge.sendAssetChanged(
            action = "deleted",
            assetId = target.assetId,
            taskId = target.taskId,
            subTaskId = target.subTaskId,
            source = source,
        )
        // A failure to report the change is only logged and does not undo the local removal.
        if (!UserInfoHelper.handleActionFailure(
                bridge,
                deleteAction,
                "同步资产变更失败",
                toastOnFailure = false,
                promptLogin = false,
                closeOnFailure = false,
            )
        ) {
            previewDebugLog("sendAssetChanged unexpected result=$deleteAction")
        }

        if (items.isNotEmpty()) {
            // 被删除项在当前项之前时，当前下标前移一位
            currentIndex = when {
                // targetIndex was taken before removal. Example: 5 items, currentIndex 3, index 1
                // deleted, so currentIndex becomes 2. A target that was not found (-1) or at or
                // after the current item falls to the clamp: deleting the last of 5 at index 4
                // leaves currentIndex 3.
                targetIndex in 0..items.size && targetIndex < currentIndex -> currentIndex - 1
                else -> currentIndex.coerceAtMost(items.size - 1)
            }
            syncActiveItem()
            resetActiveImageZoomState()
            resetNineGridState()
            pageListRef?.view?.scrollToPageIndex(currentIndex, false)
            bridge.toast("删除成功")
            return
        }

        // When the list becomes empty, the page is closed if it came from asset_home. Otherwise it
        // navigates to the asset home.
        if (source == "asset_home") {
            router.closePage()
            return
        }

        val navigateResult = bridge.navigateToHome("asset")
        if (!UserInfoHelper.handleActionFailure(
                bridge,
                navigateResult,
                "服务器连接失败，请稍后重试",
                promptLogin = false,
                closeOnFailure = false,
            )
        ) {
            router.closePage()
        }
    }

    private suspend fun loadInitialItems() {
        setLoading(true)
        setErrorMessage(null)

        val decodedItems = repository.decodePreviewItems(previewItemsJson)
        decodedItems.forEachIndexed { index, item ->
            previewDebugLog(
                "loadInitialItems decoded[$index]: id=${item.id} taskId=${item.taskId} subTaskId=${item.subTaskId} assetId=${item.assetId} isShare=${item.isShare} " +
                    "title=${item.title} mediaUrl=${item.mediaUrl.take(60)} " +
                    "cdn_url=${item.cdnUrl} resource_url=${item.resourceUrl} thumbnailUrl=${item.thumbnailUrl}",
            )
        }
        previewDebugLog(
            "loadInitialItems selectedItemId=$selectedItemId taskId=$taskId subTaskId=$subTaskId resourceId=$resourceId initialIndex=$initialIndex",
        )
        // Sources are tried in order: explicit preview items, then the task list, then a lookup by
        // identity. Only the first two clear loading here.
        if (decodedItems.isNotEmpty()) {
            applyPreviewItems(decodedItems, resolveIncomingPreviewIndex(decodedItems))
            setLoading(false)
            restartPollingIfNeeded()
            return
        }

        val decodedTaskItems = repository.decodeTaskList(taskListJson)
        previewDebugLog("loadInitialItems decodedTaskItems=${decodedTaskItems.size}")
        if (decodedTaskItems.isNotEmpty()) {
            val previewItems = repository.buildPreviewItems(decodedTaskItems)
            previewDebugLog("loadInitialItems builtPreviewItems=${previewItems.size}")
            applyPreviewItems(previewItems, resolveIncomingPreviewIndex(previewItems))
            setLoading(false)
            restartPollingIfNeeded()
            return
        }

        loadByIdentity()
    }

}
