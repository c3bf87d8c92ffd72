package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.base.BasePager
import com.miravik.kuikly.shared.components.common.ZoomableImage
import com.miravik.kuikly.shared.components.common.ZoomableImageState
import com.miravik.kuikly.shared.model.AssetItemStatus
import com.miravik.kuikly.shared.model.AssetItemUiModel
import com.miravik.kuikly.shared.utils.resolveAssetDisplaySource
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.ViewRef
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.PageList
import com.tencent.kuikly.core.views.PageListView
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.ScrollerView
import com.tencent.kuikly.core.views.View

internal class AssetPreviewPage : BasePager() {

    //九宫格图片ref
    private val nineGridPageRefs = mutableMapOf<String, ViewRef<PageListView<*, *>>>()

    //九宫格预览条ref
    private val nineGridThumbScrollerRefs = mutableMapOf<String, ViewRef<ScrollerView<*, *>>>()

    internal fun previewImageUrl(model: AssetItemUiModel): String = resolveAssetDisplaySource(model)

    //所有可预览九宫格资源条目
    private fun nineGridPreviewEntries(model: AssetItemUiModel): List<NineGridPreviewEntry> {
        val sourceAssets = nineGridSourceAssets(model)
        if (sourceAssets.isEmpty()) {
            return emptyList()
        }
        val entries = mutableListOf<NineGridPreviewEntry>()
        val composedAsset = model.nineGridRelation?.composedAsset
        val composedUrl = composedAsset?.let(::displayUrl).orEmpty()
        // The composed asset always becomes page 0. If it has no URL, the item's own display
        // source is used instead.
        val previewUrl = composedUrl.takeIf { it.isNotBlank() } ?: previewImageUrl(model)
        val normalizedPreviewUrl = previewUrl.trim()
        if (normalizedPreviewUrl.isNotBlank()) {
            entries += NineGridPreviewEntry(
                assetId = composedAsset?.assetId.orEmpty().takeIf { it.isNotBlank() } ?: model.assetId.orEmpty(),
                url = normalizedPreviewUrl,
            )
        }
        sourceAssets.forEachIndexed { index, asset ->
            val url = displayUrl(asset)
            // Blank URLs and URLs already present, including the cover's, are dropped. sourceIndex
            // still keeps the position in the original source list, so it can skip numbers.
            if (url.isBlank() || entries.any { it.url == url }) {
                return@forEachIndexed
            }
            entries += NineGridPreviewEntry(
                assetId = asset.assetId.trim(),
                url = url,
                sourceIndex = index,
            )
        }
        return entries
    }

    internal fun hasNineGridPreview(model: AssetItemUiModel): Boolean {
        // More than one entry is needed, meaning at least one source image must differ from the
        // cover.
        return model.status == AssetItemStatus.SUCCESS && nineGridPreviewEntries(model).size > 1
    }

    //只在第一页展示九宫格标题，翻页预览时隐藏
    private fun shouldShowNineGridTitle(model: AssetItemUiModel?): Boolean {
        if (model == null) {
            // With no item there is nothing to title.
            return false
        }
        return hasNineGridPreview(model) && nineGridDisplayIndex(model) == 0
    }

    //当前九宫格展示的页index
    internal fun nineGridDisplayIndex(model: AssetItemUiModel): Int {
        val maxIndex = (nineGridPreviewEntries(model).size - 1).coerceAtLeast(0)
        // Items that are not active always show page 0. The stored index is clamped, so an empty
        // list also yields 0.
        return if (isActiveItem(model)) nineGridPageIndex.coerceIn(0, maxIndex) else 0
    }

    private fun bindNineGridPageRef(model: AssetItemUiModel, ref: ViewRef<PageListView<*, *>>) {
        // Refs are keyed by model.id, and rebinding the same item replaces the previous ref.
        nineGridPageRefs[model.id] = ref
    }

    private fun bindNineGridThumbScrollerRef(model: AssetItemUiModel, platformContentWidth: Float, ref: ViewRef<ScrollerView<*, *>>) {
        nineGridThumbScrollerRefs[model.id] = ref
        // The strip is positioned as soon as it is bound, without animation, so it opens on the
        // current page.
        syncNineGridThumbnailOffset(model = model, platformContentWidth = platformContentWidth, animated = false)
    }

    private fun resetNineGridState() {
        nineGridPageIndex = 0
        nineGridHorizontalDragging = false
    }

    //切换到指定页，并同步分页和缩略图条
    private fun changeNineGridPage(model: AssetItemUiModel, index: Int, platformContentWidth: Float) {
        // Runs before the sync below, which reads nineGridDisplayIndex. That value ignores
        // nineGridPageIndex unless isActiveItem(model) holds.
        ensureCurrentItem(model)
        val entries = nineGridPreviewEntries(model)
        if (entries.isEmpty()) {
            // An item without entries resets the page index and drag flag instead of scrolling.
            resetNineGridState()
            return
        }
        val nextIndex = index.coerceIn(0, entries.lastIndex)
        val indexChanged = nineGridPageIndex != nextIndex
        // Zoom is reset only on a real page change, so repeating the current index keeps the zoom
        // level.
        if (indexChanged) {
            nineGridPageIndex = nextIndex
            resetActiveImageZoomState()
        }
        // The list is moved without animation, while the thumbnail strip below animates.
        nineGridPageRefs[model.id]?.view?.scrollToPageIndex(nextIndex, animated = false)
        syncNineGridThumbnailOffset(model = model, platformContentWidth = platformContentWidth, animated = true)
    }

    internal fun handleNineGridPageChanged(model: AssetItemUiModel, index: Int, platformContentWidth: Float) {
        // Events from a list that isn't the active item are ignored. No scrollToPageIndex is
        // issued here because the list has already moved itself.
        if (!isActiveItem(model)) {
            return
        }
        val maxIndex = (nineGridPreviewEntries(model).size - 1).coerceAtLeast(0)
        val nextIndex = index.coerceIn(0, maxIndex)
        if (nineGridPageIndex != nextIndex) {
            nineGridPageIndex = nextIndex
            resetActiveImageZoomState()
        }
        syncNineGridThumbnailOffset(model = model, platformContentWidth = platformContentWidth, animated = true)
    }

    //九宫格条视图宽度
    internal fun nineGridThumbnailViewportWidth(platformContentWidth: Float): Float {
        // The strip is 16 narrower than the content and never narrower than 48.
        return (platformContentWidth - 16f).coerceAtLeast(48f)
    }

    private fun nineGridThumbnailVisibleWidth(platformContentWidth: Float): Float {
        // This subtracts the 40-wide fade overlay drawn over the strip's right edge, but never
        // goes below 48.
        return (nineGridThumbnailViewportWidth(platformContentWidth) - 40f).coerceAtLeast(48f)
    }

    //计算居中当前预览条偏移
    private fun nineGridThumbnailTargetOffset(index: Int, count: Int, platformContentWidth: Float): Float {
        // With no entries there is nothing to centre, so the offset stays 0.
        if (count <= 0) {
            return 0f
        }
        val safeIndex = index.coerceIn(0, count - 1)
        // Thumbnail centres sit 56 apart starting at 24, so index 5 centres at 304. With a content
        // width of 375, the visible width is 319 and the offset is 304 - 159.5 = 144.5 before
        // clamping.
        val targetCenter = safeIndex * 56f + 24f
        val viewportWidth = nineGridThumbnailVisibleWidth(platformContentWidth)
        val stripViewportWidth = nineGridThumbnailViewportWidth(platformContentWidth)
        val maxOffset = (
            nineGridThumbnailContentWidth(count) +
                40f -
                stripViewportWidth
            ).coerceAtLeast(0f)
        // The offset is clamped to [0, maxOffset] so a short strip never scrolls, and the first
        // and last thumbnails stop at the edges instead of centring.
        return (targetCenter - viewportWidth / 2f).coerceIn(0f, maxOffset)
    }

    private fun syncNineGridThumbnailOffset(model: AssetItemUiModel, platformContentWidth: Float, animated: Boolean) {
        val count = nineGridPreviewEntries(model).size
        val targetOffset = nineGridThumbnailTargetOffset(nineGridDisplayIndex(model), count, platformContentWidth)
        nineGridThumbScrollerRefs[model.id]?.view?.setContentOffset(targetOffset, 0f, animated = animated)
    }

    internal fun debugUrlKey(url: String?): String {
        val value = url.orEmpty()
        // Null and blank URLs share one key.
        if (value.isBlank()) {
            return "<empty>"
        }
        // Query string and fragment are removed, and the result is capped at 160 characters as 157
        // plus "...".
        val clean = value.trim().substringBefore('?').substringBefore('#')
        return if (clean.length > 160) "${clean.take(157)}..." else clean
    }

    private fun shouldUseFullscreenMediaLayout(model: AssetItemUiModel): Boolean {
        // Only an exact width/height ratio of 0.5625 counts. For example, 1080x1920 and 720x1280
        // qualify, but 1079x1920 does not.
        return model.width > 0 && model.height > 0 && model.width.toFloat() / model.height == 0.5625f
    }

    internal fun previewMediaLayout(model: AssetItemUiModel, platformContentWidth: Float, maxHeight: Float): PreviewMediaLayout {
        if (shouldUseFullscreenMediaLayout(model)) {
            return PreviewMediaLayout(
                width = platformContentWidth,
                height = maxHeight,
                contain = false,
            )
        }
        if (model.width <= 0 || model.height <= 0) {
            return PreviewMediaLayout(
                width = platformContentWidth,
                height = maxHeight,
                contain = true,
            )
        }

        // Height follows the aspect ratio alone, and maxHeight is used only by the two branches
        // above. For example, a 1000x500 asset at width 375 gets height 187.5.
        val ratio = model.width.toFloat() / model.height
        val fitWidth = platformContentWidth
        val fitHeight = fitWidth / ratio

        return PreviewMediaLayout(
            width = fitWidth,
            height = fitHeight,
            contain = true,
        )
    }

    //渲染九宫格图片分页+底部缩略图预览条
    internal fun ViewContainer<*, *>.renderNineGridPreview(model: AssetItemUiModel, platformContentWidth: Float, mediaHeight: Float) {
        val entries = nineGridPreviewEntries(model)
        // Pages are width x width squares placed 109 below the status bar. The strip starts 16
        // below them.
        val pageTop = pager.pageData.statusBarHeight + 109f
        val thumbnailTop = pageTop + platformContentWidth + 16f

        View {
            attr {
                width(platformContentWidth)
                height(mediaHeight)
            }

            PageList {
                ref { ref -> bindNineGridPageRef(model, ref) }
                attr {
                    positionAbsolute()
                    top(pageTop)
                    width(platformContentWidth)
                    height(platformContentWidth)
                    pageDirection(true)
                    pageItemWidth(platformContentWidth)
                    pageItemHeight(platformContentWidth)
                    // Rebuilding starts on the current display page rather than page 0.
                    defaultPageIndex(nineGridDisplayIndex(model))
                    showScrollerIndicator(false)
                }
                event {
                    pageIndexDidChanged {
                        // The index is clamped in handleNineGridPageChanged, so an out-of-range
                        // value cannot escape the entry range.
                        val index = (it as JSONObject).optInt("index")
                        handleNineGridPageChanged(
                            model = model,
                            index = index,
                            platformContentWidth = platformContentWidth,
                        )
                    }
                    dragBegin {
                        nineGridHorizontalDragging = true
                    }
                    dragEnd {
                        nineGridHorizontalDragging = false
                    }
                }
                entries.forEach { entry ->
                    View {
                        attr {
                            width(platformContentWidth)
                            height(platformContentWidth)
                            alignItemsCenter()
                            justifyContentCenter()
                            backgroundColor(Color(0xFF111111))
                        }
                        ZoomableImage {
                            attr {
                                positionAbsolute()
                                top(0f)
                                left(0f)
                                right(0f)
                                bottom(0f)
                                // Every page uses the item's thumbnail as its placeholder while
                                // its own URL loads.
                                thumbUrl = model.thumbnailUrl
                                imageUrl = entry.url
                                resizeContain = false
                                displayWidth = platformContentWidth
                                displayHeight = platformContentWidth
                                minScale = 1f
                                maxScale = 4f
                                doubleTapScale = 2f
                            }
                            event {
                                onZoomStateChanged { state ->
                                    updateActiveImageZoomState(model, state)
                                }
                            }
                        }
                    }
                }
            }

            renderNineGridThumbnailStrip(
                model = model,
                entries = entries,
                topOffset = thumbnailTop,
                platformContentWidth = platformContentWidth,
            )
        }
    }

    private fun ViewContainer<*, *>.renderNineGridThumbnailStrip(
        model: AssetItemUiModel,
        entries: List<NineGridPreviewEntry>,
        topOffset: Float,
        platformContentWidth: Float,
    ) {
        Scroller {
            ref { ref -> bindNineGridThumbScrollerRef(model, platformContentWidth, ref) }
            attr {
                positionAbsolute()
                top(topOffset)
                width(nineGridThumbnailViewportWidth(platformContentWidth))
                height(48f)
                flexDirectionRow()
                showScrollerIndicator(false)
            }
            entries.forEachIndexed { index, entry ->
                renderNineGridThumbnail(
                    model = model,
                    entry = entry,
                    index = index,
                    platformContentWidth = platformContentWidth,
                )
            }
            // This trailing spacer lets the last thumbnail scroll further left, out from under the
            // fade overlay.
            View {
                attr {
                    width(32f.coerceAtLeast(0f))
                    height(48f)
                }
            }
        }

        View {
            attr {
                positionAbsolute()
                top(topOffset)
                right(0f)
                width(40f)
                height(48f)
                zIndex(12)
                // The fade runs from transparent to the page background 0xFF111111. zIndex keeps
                // it above the scrolling thumbnails.
                backgroundLinearGradient(
                    Direction.TO_RIGHT,
                    ColorStop(Color(17, 17, 17, 0f), 0f),
                    ColorStop(Color(0xFF111111), 1f),
                )
            }
        }
    }

    private fun ViewContainer<*, *>.renderNineGridThumbnail(
        model: AssetItemUiModel,
        entry: NineGridPreviewEntry,
        index: Int,
        platformContentWidth: Float,
    ) {
        View {
            renderNineGridThumbnailContent(
                model = model,
                entry = entry,
                index = index,
                platformContentWidth = platformContentWidth,
            )
        }
    }

}
