package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.base.BasePager
import com.miravik.kuikly.shared.base.isAndroidPlatform
import com.miravik.kuikly.shared.components.common.ZoomableImageState
import com.miravik.kuikly.shared.model.AssetItemStatus
import com.miravik.kuikly.shared.model.AssetItemUiModel
import com.miravik.kuikly.shared.model.AssetNineGridAsset
import com.miravik.kuikly.shared.utils.debugUrl
import com.miravik.kuikly.shared.utils.looksLikeHls
import com.tencent.kuikly.core.timer.setTimeout

class AssetPreviewPage : BasePager() {
    private var infoDrawerPanStartPageY = 0f
    private var infoDrawerPanStartOffset = 0f

    suspend fun loadByIdentity() {
        val result = repository.loadPreviewByIdentity(taskId, subTaskId, resourceId)
        previewDebugLog(
            "loadByIdentity success=${result.success} items=${result.items.size} initialIndex=${result.initialIndex} message=${result.message}"
        )
        // A failed call and an empty item list both show the same error. In either case loading is
        // cleared and polling is restarted.
        if (!result.success || result.items.isEmpty()) {
            errorMessage = "服务器连接失败，请稍后重试"
        } else {
            applyPreviewItems(result.items, result.initialIndex)
            errorMessage = null
        }
        isLoading = false
        restartPollingIfNeeded()
    }

    private fun isSamePreviewItem(left: AssetItemUiModel, right: AssetItemUiModel): Boolean {
        // Items match on the first shared non-blank key, checked in this order: id, subTaskId,
        // assetId. Blank keys never count as a match.
        if (left.id.isNotBlank() && right.id.isNotBlank() && left.id == right.id) return true
        if (!left.subTaskId.isNullOrBlank() && left.subTaskId == right.subTaskId) return true
        if (!left.assetId.isNullOrBlank() && left.assetId == right.assetId) return true
        // Parent placeholders carry no unique key, so they match only by a non-blank taskId
        // together with the same type.
        return left.isParentPlaceholder &&
            right.isParentPlaceholder &&
            left.taskId.isNotBlank() &&
            left.taskId == right.taskId &&
            left.type == right.type
    }

    private fun sanitizeSwipePreviewItems(
        itemsToShow: List<AssetItemUiModel>,
        anchorItem: AssetItemUiModel?
    ): List<AssetItemUiModel> {
        // GENERATING items are not swipeable. While at least one other item remains, the list is
        // returned without them.
        val filtered = itemsToShow.filterNot { shouldSkipSwipePreviewItem(it) }
        if (filtered.isNotEmpty()) {
            val skipped = itemsToShow.size - filtered.size
            if (skipped > 0) {
                previewDebugLog(
                    "sanitizeSwipePreviewItems skipGenerating skipped=$skipped count=${filtered.size} anchor=${anchorItem?.let(::previewItemDebugSummary) ?: "none"}"
                )
            }
            return filtered
        }

        // If every item is still generating, the anchor alone is kept, or else the first raw item.
        // The result is empty only when the input is empty.
        val fallback = anchorItem?.let(::listOf) ?: itemsToShow.take(1)
        fallback.firstOrNull()?.let { fallbackItem ->
            previewDebugLog(
                "sanitizeSwipePreviewItems keepFallback count=${fallback.size} rawCount=${itemsToShow.size} anchor=${previewItemDebugSummary(fallbackItem)}"
            )
        }
        return fallback
    }

    private fun shouldSkipSwipePreviewItem(item: AssetItemUiModel): Boolean {
        return item.status == AssetItemStatus.GENERATING
    }

    private fun resolveSwipeAnchorItem(
        itemsToShow: List<AssetItemUiModel>,
        preferredIndex: Int
    ): AssetItemUiModel? {
        if (itemsToShow.isEmpty()) return null
        // An out-of-range index is clamped. For example, 9 on a 3-item list becomes 2.
        val safeIndex = preferredIndex.coerceIn(0, itemsToShow.lastIndex)
        val preferredItem = itemsToShow[safeIndex]
        if (!shouldSkipSwipePreviewItem(preferredItem)) {
            return preferredItem
        }

        // Look forward first and then backward for the nearest item that is not generating. For
        // [GENERATING, SUCCESS, GENERATING] with index 2, the forward scan finds nothing and the
        // backward scan returns index 1.
        for (index in (safeIndex + 1) until itemsToShow.size) {
            val candidate = itemsToShow[index]
            if (!shouldSkipSwipePreviewItem(candidate)) {
                return candidate
            }
        }

        for (index in safeIndex - 1 downTo 0) {
            val candidate = itemsToShow[index]
            if (!shouldSkipSwipePreviewItem(candidate)) {
                return candidate
            }
        }

        // When every item is generating, the preferred item is still returned so the caller always
        // has an anchor.
        return preferredItem
    }

    fun currentItem(): AssetItemUiModel? =
        activeItem ?: items.getOrNull(currentIndex.coerceIn(0, (items.size - 1).coerceAtLeast(0)))

    private fun currentStatusText(item: AssetItemUiModel?): String {
        item ?: return ""
        return item.statusText.ifBlank {
            when (item.status) {
                AssetItemStatus.GENERATING -> "生成中"
                AssetItemStatus.SUCCESS -> "已完成"
                AssetItemStatus.FAILED -> "生成失败"
            }
        }
    }

    private fun generationTypeText(item: AssetItemUiModel): String =
        if (item.isVideoItem()) "视频生成" else "图片生成"

    private fun formatCreatedTime(value: String): String {
        val trimmed = value.trim()
        if (trimmed.isBlank()) return "--"
        // Turns "YYYY-MM-DDTHH:MM:SS +HHMM ZONE" into "YYYY-MM-DD HH:MM:SS" by removing the
        // numeric offset and the optional zone word.
        val normalized = trimmed
            .replace('T', ' ')
            .replace(Regex("\\s+[+-]\\d{4}(?:\\s+\\w+)?$"), "")
        val match = Regex("""^(\d{4})[-/](\d{2})[-/](\d{2})(?:\s+(\d{2}:\d{2}:\d{2}))?""")
            .find(normalized)
        if (match != null) {
            val year = match.groupValues[1]
            val month = match.groupValues[2]
            val day = match.groupValues[3]
            // An unmatched optional time group gives "", so no trailing space is added.
            val time = match.groupValues.getOrElse(4) { "" }
            return buildString {
                append(year)
                append(".")
                append(month)
                append(".")
                append(day)
                if (time.isNotBlank()) {
                    append(" ")
                    append(time)
                }
            }
        }
        // Text that does not start with a date is shown after only the normalisation step.
        return normalized
    }

    private fun drawerAssetId(item: AssetItemUiModel): String =
        item.assetId?.takeIf { it.isNotBlank() } ?: item.id.ifBlank { item.taskId }

    private fun drawerPromptText(item: AssetItemUiModel): String {
        return when {
            item.prompt.isNotBlank() -> item.prompt
            item.status == AssetItemStatus.FAILED -> currentStatusText(item)
            item.status == AssetItemStatus.GENERATING -> item.title.ifBlank { currentStatusText(item) }
            item.title.isNotBlank() -> item.title
            else -> "暂无创意描述"
        }
    }

    // 折叠态把描述压成单行：换行与连续空白合并为一个空格
    fun collapsedDrawerPromptText(item: AssetItemUiModel): String {
        val singleLine = drawerPromptText(item)
            .replace('\n', ' ')
            .replace(Regex("\\s+"), " ")
            .trim()
        return singleLine.ifBlank { "暂无创意描述" }
    }

    fun nonPreviewableTitle(item: AssetItemUiModel): String {
        return when (item.status) {
            AssetItemStatus.GENERATING -> item.title.ifBlank { currentStatusText(item) }
            AssetItemStatus.FAILED -> item.title.ifBlank { "生成失败" }
            AssetItemStatus.SUCCESS -> item.title.ifBlank { "当前资源暂不可预览" }
        }
    }

    fun nonPreviewableMessage(item: AssetItemUiModel): String {
        return when (item.status) {
            AssetItemStatus.GENERATING -> item.statusText.ifBlank { currentStatusText(item) }
            AssetItemStatus.FAILED -> item.statusText.ifBlank { "可尝试编辑参数后重新提交" }
            AssetItemStatus.SUCCESS -> item.statusText.ifBlank { "当前结果缺少可预览媒体，请稍后再试" }
        }
    }

    fun nonPreviewableHint(item: AssetItemUiModel): String? {
        return when (item.status) {
            // The edit hint is shown only when a taskId exists to edit.
            AssetItemStatus.FAILED -> item.takeIf { it.taskId.isNotBlank() }?.let { "可点击底部编辑按钮调整参数" }
            AssetItemStatus.GENERATING -> "系统会自动刷新当前结果"
            AssetItemStatus.SUCCESS -> null
        }
    }

    private fun syncActiveItem() {
        activeItem = items.getOrNull(currentIndex.coerceIn(0, (items.size - 1).coerceAtLeast(0)))
        logPreviewState("syncActiveItem")
    }

    fun isActiveItem(item: AssetItemUiModel): Boolean {
        // With no active item, the comparison is against null and is always false.
        return item.id == activeItem?.id
    }

    // 只预加载当前项及其前后相邻项
    fun shouldPreloadVideoItem(item: AssetItemUiModel): Boolean {
        val safeIndex = currentIndex.coerceIn(0, (items.size - 1).coerceAtLeast(0))
        // The window is at most three items. At the list edges, getOrNull drops the missing
        // neighbour.
        return items.getOrNull(safeIndex - 1)?.id == item.id ||
            items.getOrNull(safeIndex)?.id == item.id ||
            items.getOrNull(safeIndex + 1)?.id == item.id
    }

    fun isInfoDrawerVisible(): Boolean {
        return isInfoDrawerExpanded
    }

    private fun resetActiveImageZoomState() {
        activeImageScale = 1f
        activeImageInteracting = false
        activeImagePointerCount = 0
    }

    fun updateActiveImageZoomState(item: AssetItemUiModel, state: ZoomableImageState) {
        // Zoom reports from pages that are not active are ignored so they cannot lock swiping.
        if (!isActiveItem(item)) return
        activeImageScale = state.scale
        activeImageInteracting = state.isInteracting
        activeImagePointerCount = state.pointerCount
    }

    fun isActiveImageZoomLocked(): Boolean {
        // A scale slightly above 1 is treated as not zoomed. A two-finger gesture locks even
        // before the scale changes.
        return activeImageScale > 1.01f || (activeImageInteracting && activeImagePointerCount >= 2)
    }

    /**
     * 110 is the fixed part of the sheet. A 400 sheet has 290 of content. Dragging 100 leaves 190
     * of content and a 300 sheet.
     */
    private fun expandedDrawerContentHeight(item: AssetItemUiModel): Float =
        (drawerSheetHeight(item) - 110f).coerceAtLeast(0f)

    private fun currentDrawerContentHeight(item: AssetItemUiModel): Float {
        val expandedHeight = expandedDrawerContentHeight(item)
        return (expandedHeight - infoDrawerDragOffset).coerceIn(0f, expandedHeight)
    }

    private fun currentDrawerSheetHeight(item: AssetItemUiModel): Float =
        110f + currentDrawerContentHeight(item)

    private fun drawerExpansionDistance(item: AssetItemUiModel): Float =
        expandedDrawerContentHeight(item).coerceAtLeast(0f)

    fun openInfoDrawer() {
        currentItem() ?: return
        infoDrawerPanStartPageY = 0f
        infoDrawerPanStartOffset = 0f
        infoDrawerDragOffset = 0f
        infoDrawerOverlayMounted = true
        // The overlay is mounted first, and the expanded flag is set on a later tick.
        setTimeout(pagerId, 0) {
            isInfoDrawerExpanded = true
        }
    }

    private fun nineGridSourceAssets(item: AssetItemUiModel): List<AssetNineGridAsset> {
        return item.nineGridRelation?.sourceAssets
            ?.filter { it.displayUrl().isNotBlank() }
            .orEmpty()
    }

    /**
     * Drag state is reset before collapsing so that a reopen starts from offset 0.
     */
    private fun closeInfoDrawer(animated: Boolean = true) {
        infoDrawerPanStartPageY = 0f
        infoDrawerPanStartOffset = 0f
        infoDrawerDragOffset = 0f
        isInfoDrawerExpanded = false
        if (!animated) {
            infoDrawerOverlayMounted = false
            return
        }
        // 等收起动画结束后再卸载浮层，期间若又被展开则保留
        setTimeout(pagerId, 240) {
            if (!isInfoDrawerExpanded) {
                infoDrawerOverlayMounted = false
            }
        }
    }

    private fun handleInfoDrawerPan(action: String, pageY: Float) {
        val item = currentItem() ?: return
        // Pans are ignored while the drawer is collapsed.
        if (!isInfoDrawerExpanded) return
        when (action) {
            "start" -> {
                infoDrawerPanStartPageY = pageY
                infoDrawerPanStartOffset = infoDrawerDragOffset
            }
            "move" -> {
                // 下拉按 1:1 跟随，只计向下的位移。
                val delta = (pageY - infoDrawerPanStartPageY).coerceAtLeast(0f)
                infoDrawerDragOffset = (infoDrawerPanStartOffset + delta)
                    .coerceIn(0f, drawerExpansionDistance(item))
            }
            "end" -> {
                // With a distance of 290 the threshold is 24. With 30 it is 9.9, and with 10 it is
                // raised to 8.
                val collapseThreshold = minOf(24f, drawerExpansionDistance(item) * 0.33f).coerceAtLeast(8f)
                if (infoDrawerDragOffset >= collapseThreshold) {
                    closeInfoDrawer()
                } else {
                    // A short drag snaps the drawer back to fully expanded.
                    infoDrawerPanStartPageY = 0f
                    infoDrawerPanStartOffset = 0f
                    infoDrawerDragOffset = 0f
                }
            }
        }
    }

    fun useFallbackBlurStyle(item: AssetItemUiModel): Boolean {
        return isAndroidPlatform() &&
            item.status == AssetItemStatus.SUCCESS &&
            item.isVideoItem() &&
            item.mediaUrl.isNotBlank()
    }

    private fun previewItemDebugSummary(item: AssetItemUiModel): String {
        return buildString {
            append("id=")
            append(item.id)
            append(" type=")
            append(item.type)
            append(" status=")
            append(item.status)
            append(" assetId=")
            append(item.assetId ?: "")
            append(" mediaUrl=")
            append(debugUrl(item.mediaUrl))
            append(" thumbnailUrl=")
            append(debugUrl(item.thumbnailUrl))
            append(" displayUrl=")
            append(debugUrl(previewImageUrl(item)))
            append(" size=")
            append(item.width)
            append("x")
            append(item.height)
            append(" looksLikeHls=")
            append(looksLikeHls(item.mediaUrl))
        }
    }

}
