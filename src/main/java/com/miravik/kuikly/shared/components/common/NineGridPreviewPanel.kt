/*
 * Shows a square, horizontally paged preview above a scrolling strip of 48px thumbnails. Page 0
 * and tab 0 show the composed grid (or the first image on the tab), and page and tab i show URL i.
 * Zoom reports from each page's ZoomableImage go into shared observable state, and that state can
 * disable paging. A page change from the PageList updates pageIndex, clears the zoom state,
 * centers the matching thumbnail and emits nineGridPageChanged. A thumbnail click only clears the
 * zoom state and asks the PageList to scroll; pageIndex changes solely through the PageList's page
 * change event.
 */
package com.miravik.kuikly.shared.components.common

import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.Border
import com.tencent.kuikly.core.base.BorderStyle
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ComposeView
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.ViewRef
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.ObservableThreadSafetyMode
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.KRNestedScrollMode
import com.tencent.kuikly.core.views.PageList
import com.tencent.kuikly.core.views.PageListView
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.ScrollerView
import com.tencent.kuikly.core.views.View

/**
 * DSL entry that adds a new panel to the container and applies init to it.
 */
fun ViewContainer<*, *>.NineGridPreviewPanel(init: NineGridPreviewPanel.() -> Unit) {
    addChild(NineGridPreviewPanel(), init)
}

/**
 * 九宫格图片网格 + 大图预览面板。
 *
 * 包含上方的 PageList 大图预览 + 下方的缩略图条。
 */
class NineGridPreviewPanel : ComposeView<NineGridPreviewPanelAttr, NineGridPreviewPanelEvent>() {

    /**
     * Observable state; attr blocks below read it for the thumbnail border highlight and for
     * scrollEnable.
     */
    private var pageIndex by observable(ObservableThreadSafetyMode.NONE, 0)
    /**
     * This scale, together with the interaction and pointer fields below, is one set shared by all
     * pages; whichever ZoomableImage reports last overwrites it.
     */
    private var activeScale by observable(ObservableThreadSafetyMode.NONE, 1f)
    private var activeInteracting by observable(ObservableThreadSafetyMode.NONE, false)
    private var activePointerCount by observable(ObservableThreadSafetyMode.NONE, 0)
    /**
     * Both refs are assigned in ref callbacks and stay null until then; the scroll handlers do
     * nothing while they are null.
     */
    private var pageListRef: ViewRef<*>? = null
    private var thumbScrollerRef: ViewRef<*>? = null

    override fun createAttr(): NineGridPreviewPanelAttr = NineGridPreviewPanelAttr(this)

    override fun createEvent(): NineGridPreviewPanelEvent = NineGridPreviewPanelEvent()

    /** 当前图片已放大，或正在双指操作时，锁定预览区横向翻页。 */
    private val isZoomLocked: Boolean
        get() = activeScale > 1.01f || (activeInteracting && activePointerCount >= 2)

    /**
     * Runs on every page change and thumbnail click, so a zoom left on the previous page cannot
     * keep paging locked.
     */
    private fun resetZoomState() {
        activeScale = 1f
        activeInteracting = false
        activePointerCount = 0
    }

    /** 可用缩略图滚动区域宽度（panel宽度 - 两侧各16px padding） */
    private fun viewportWidth(): Float = attr.pageWidth - 32f

    /**
     * 将缩略图区域滚动到当前选中项居中。
     *
     * 缩略图条数据：1个合成九宫格 + N张原图，每个48px + 8px margin = 56px步进
     * 当前索引居中对齐到可用viewport中心。
     */
    private fun syncThumbnailScroll() {
        // Before the Scroller ref exists, there is nothing to scroll.
        val refView = thumbScrollerRef ?: return
        val vpWidth = viewportWidth()
        // 目标偏移 = 当前项左边缘 - (viewport宽度 - 项宽度)/2
        val thumbWidth = 56f
        // With pageWidth 375 the viewport is 343. For pageIndex 5, the target is 280 - (343 - 48)
        // / 2 = 132.5, which centers that thumbnail. For pageIndex 2, the target is 112 - 147.5 =
        // -35.5.
        val targetOffset = pageIndex * thumbWidth - (vpWidth - (thumbWidth - 8f)) / 2f
        // 钳制到有效范围： [0, totalWidth - viewportWidth]
        // totalWidth = (1(合成) + N页) * 56 - 8
        val totalItems = totalThumbCount
        // With 9 URLs there are 10 items, so the max offset is 560 - 8 - 343 = 209. Any strip
        // shorter than the viewport gives a max of 0.
        val maxOffset = (totalItems * thumbWidth - 8f - vpWidth).coerceAtLeast(0f)
        // Clamping keeps the -35.5 from the example above at 0, so the first tabs stay
        // left-aligned.
        val clamped = targetOffset.coerceIn(0f, maxOffset)
        println("[NineGridPreviewPanel] 📏 syncThumb: pageIdx=$pageIndex offset=$clamped max=$maxOffset total=$totalItems")
        (refView.view as? ScrollerView<*, *>)?.setContentOffset(clamped, 0f, animated = false)
    }

    /**
     * Set while the body builder runs. Until then it is 0, which makes maxOffset 0 and pins the
     * strip to offset 0.
     */
    private var totalThumbCount: Int = 0

    override fun body(): ViewBuilder {
        val ctx = this
        return {
            // Computed once per builder run and used by both the pages and the thumbnails, so page
            // i and tab i always refer to the same URL.
            val urls = ctx.attr.effectiveUrls()
            val pw = ctx.attr.pageWidth
            // With pw 375 the panel is 439 tall.
            val totalHeight = 56f + pw + 8f  // thumb bar(56) + preview image(pw) + 8

            println("[NineGridPreviewPanel] 🖼️ render: urls.size=${urls.size} pw=$pw showComposedThumb=${ctx.attr.showComposedThumbnail}")
            // Uses the same count as the number of pages, so a page index always matches a tab
            // index.
            ctx.totalThumbCount = urls.size + 1  // 1个九宫格合成 + N张原图

            View {
                attr {
                    width(pw)
                    height(totalHeight)
                    backgroundColor(Color(0xFF1E1E1EL))
                }

                // ---- 大图预览区域（左右翻页） ----
                PageList {
                    ref { pageListRef = it }
                    attr {
                        width(pw)
                        height(pw)
                        pageDirection(true)
                        pageItemWidth(pw)
                        pageItemHeight(pw)
                        // Matches pageIndex's initial value of 0.
                        defaultPageIndex(0)
                        keepItemAlive(false)
                        offscreenPageLimit(1)
                        showScrollerIndicator(false)
                        bouncesEnable(false)
                        nestedScroll(KRNestedScrollMode.SELF_ONLY, KRNestedScrollMode.SELF_ONLY)
                        // Page 0 can always be swiped away because the composed grid is not
                        // zoomable. On pages 1..N, paging stops while isZoomLocked is true. For
                        // example, at scale 2 on page 3, swiping stays disabled until the scale
                        // drops to 1.01 or below and fewer than two pointers remain.
                        scrollEnable(pageIndex == 0 || !ctx.isZoomLocked)
                    }
                    event {
                        pageIndexDidChanged { params: Any? ->
                            val idx = (params as? JSONObject)?.optInt("index", 0) ?: 0
                            println("[NineGridPreviewPanel] 📄 pageChanged: idx=$idx")
                            ctx.handlePageChanged(idx)
                        }
                    }

                    // Page 0: 大九宫格合成图
                    View {
                        attr { width(pw); height(pw); alignItemsCenter(); justifyContentCenter(); backgroundColor(Color(0xFF111111L)) }
                        NineGridImage {
                            attr {
                                // Leaves a 16px inset on each side of the page (343 when pw is
                                // 375). targetEdge matches that edge, so the request is built for
                                // the drawn size.
                                width(pw - 32f); height(pw - 32f)
                                imageUrls = urls
                                targetEdge = pw - 32f
                                cornerRadius = 4f
                                cellGap = 2f
                                backgroundColor = 0xFFF5F5F5L
                            }
                        }
                    }

                    // Page 1..N: 可缩放的单张大图
                    urls.forEach { url ->
                        View {
                            attr { width(pw); height(pw); alignItemsCenter(); justifyContentCenter(); backgroundColor(Color(0xFF111111L)) }
                            ZoomableImage {
                                attr {
                                    positionAbsolute(); top(0f); left(0f); right(0f); bottom(0f)
                                    // The URL also serves as the placeholder.
                                    imageUrl = url
                                    placeholderSrc = url
                                    resizeContain = true
                                    // The display box equals the square page, and zoom is limited
                                    // to 1x–4x.
                                    displayWidth = pw
                                    displayHeight = pw
                                    minScale = 1f
                                    maxScale = 4f
                                    doubleTapScale = 2f
                                }
                                event {
                                    // This writes the shared zoom fields, which isZoomLocked reads
                                    // for scrollEnable.
                                    onZoomStateChanged { state ->
                                        ctx.activeScale = state.scale
                                        ctx.activeInteracting = state.isInteracting
                                        ctx.activePointerCount = state.pointerCount
                                    }
                                }
                            }
                        }
                    }
                }

                // ---- 底部缩略图条（横向滚动，居中对齐） ----
                View {
                    attr {
                        width(pw)
                        // 56 = 8 top padding + 48 thumbnail, the same 56 counted in totalHeight.
                        height(56f)
                        flexDirectionRow()
                        alignItemsCenter()
                        // The 16px padding on each side is the 32 that viewportWidth subtracts
                        // from pageWidth.
                        paddingLeft(16f); paddingRight(16f)
                        paddingTop(8f)
                    }

                    Scroller {
                        ref { thumbScrollerRef = it }
                        attr {
                            // Takes the remaining row width, which viewportWidth assumes is
                            // pageWidth - 32.
                            flex(1f)
                            height(48f)
                            flexDirectionRow()
                            alignItemsCenter()
                            showScrollerIndicator(false)
                            bouncesEnable(false)
                            nestedScroll(KRNestedScrollMode.SELF_ONLY, KRNestedScrollMode.SELF_ONLY)
                        }
                        // Tab 0: 合成九宫格缩略图，或首张原图
                        View {
                            attr {
                                width(48f); height(48f); marginRight(8f)
                                borderRadius(4f); overflow(true)
                                // A 2px border marks this tab when the composed page is showing;
                                // otherwise the border has zero width.
                                border(Border(if (pageIndex == 0) 2f else 0f, BorderStyle.SOLID, if (pageIndex == 0) Color(0xFFFFC94DL) else Color.TRANSPARENT))
                            }
                            // Tab 0 maps to page 0.
                            event { click { ctx.handleThumbClick(0) } }
                            // When this flag is false, the tab shows the first URL, or an empty
                            // src if there are no URLs.
                            if (ctx.attr.showComposedThumbnail) {
                                NineGridImage {
                                    attr {
                                        width(48f); height(48f)
                                        imageUrls = urls
                                        // Builds the request for the 48px thumbnail, with a
                                        // smaller gap and radius than the large grid uses.
                                        targetEdge = 48f
                                        cornerRadius = 2f
                                        cellGap = 1f
                                        backgroundColor = 0xFFF5F5F5L
                                    }
                                }
                            } else {
                                Image {
                                    attr {
                                        width(48f); height(48f)
                                        src(urls.firstOrNull().orEmpty())
                                        resizeCover()
                                    }
                                }
                            }
                        }
                        // Tab 1..N: 各张图片缩略图（点击可预览）
                        urls.forEachIndexed { i, url ->
                            val thumbIndex = i + 1
                            View {
                                attr {
                                    width(48f); height(48f); marginRight(8f)
                                    borderRadius(4f); overflow(true)
                                    // thumbIndex is i + 1 because index 0 belongs to the composed
                                    // grid, so highlights line up with the pages.
                                    border(Border(if (thumbIndex == pageIndex) 2f else 0f, BorderStyle.SOLID, if (thumbIndex == pageIndex) Color(0xFFFFC94DL) else Color.TRANSPARENT))
                                }
                                event { click { ctx.handleThumbClick(thumbIndex) } }
                                Image {
                                    attr {
                                        width(48f); height(48f)
                                        src(url)
                                        resizeCover()
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * pageIndex is set first because syncThumbnailScroll reads it. The zoom state is cleared
     * before the event is emitted, so the new page starts unlocked.
     */
    private fun handlePageChanged(index: Int) {
        pageIndex = index
        resetZoomState()
        syncThumbnailScroll()
        // The emitted payload carries the new page index.
        emit("nineGridPageChanged", NineGridPageChanged(index))
    }

    /** 点击缩略图跳转到对应大图页。 */
    private fun handleThumbClick(targetIndex: Int) {
        println("[NineGridPreviewPanel] 👆 thumbClick targetIdx=$targetIndex")
        resetZoomState()
        // This only requests the scroll; the page change event updates pageIndex and the strip. It
        // does nothing if the ref is unset or is not a PageListView.
        pageListRef?.view?.let { (it as? PageListView<*, *>)?.scrollToPageIndex(targetIndex, animated = false) }
    }
}
