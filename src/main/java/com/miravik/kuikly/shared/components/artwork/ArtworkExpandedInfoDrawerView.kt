/*
 * Builds a Kuikly bottom sheet over a dimmed backdrop. It shows an artwork's decoded description,
 * a generation-type label with an optional reference thumbnail and ratio, the trimmed prompt and
 * an optional "make same" button. The panel's height is a fixed base plus a content viewport. The
 * viewport is sized from the scroller's measured content height, or from a text-based estimate
 * until one arrives, and is capped by a share of the page height. Observable fields for the
 * measured height, scroll offset, drag offset and entering flag re-render the layout when they
 * change. viewDidLoad slides the panel in. A backdrop tap, a handle tap or a long enough handle
 * drag calls requestCollapse, which slides the panel out and fires onCollapse when the animation
 * finishes.
 */
package com.miravik.kuikly.shared.components.artwork

import com.tencent.kuikly.core.base.ViewContainer
import com.miravik.kuikly.shared.components.common.ReferencePreviewImage
import com.tencent.kuikly.core.base.Animation
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.ComposeView
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.Translate
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.ViewRef
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.KRNestedScrollMode
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

/**
 * Adds a new drawer as a child of this container and runs init on it, so callers fill in attr and
 * event inside the block.
 */
fun ViewContainer<*, *>.ArtworkExpandedInfoDrawer(init: ArtworkExpandedInfoDrawerView.() -> Unit) {
    addChild(
        ArtworkExpandedInfoDrawerView(),
        init,
    )
}

/**
 * Known sub-type codes map to fixed labels; null, blank (callers pass null for blank) or any
 * unknown code gets the generic fallback label.
 */
internal fun artworkGenTypeLabel(taskSubType: String?): String =
    when (taskSubType) {
        "TASK_SUB_TYPE_IMAGE_GEN_IMAGE" -> "图生图片"
        "TASK_SUB_TYPE_IMAGE_GEN_VIDEO" -> "图生视频"
        "TASK_SUB_TYPE_TEXT_GEN_IMAGE" -> "文生图片"
        "TASK_SUB_TYPE_TEXT_GEN_VIDEO" -> "文生视频"
        "TASK_SUB_TYPE_IMAGE_GENERATION" -> "图文生成"
        else -> "AI生成"
    }

/**
 * Returns true exactly when the reference URL is neither null nor blank.
 */
internal fun showArtworkReferImage(
    taskType: String?,
    referImageUrl: String?,
): Boolean = !referImageUrl.isNullOrBlank()

internal fun artworkExpandedDescriptionText(description: String): String = description.decodeArtworkDisplayText()

internal fun artworkExpandedPromptText(promptText: String): String = promptText.trim()

/**
 * A positive page height is scaled by 0.618, so 800 gives 494.4; an unknown height of 0 or less
 * falls back to 500.
 */
internal fun artworkExpandedDrawerMaxHeight(pageHeight: Float): Float =
    if (pageHeight > 0f) pageHeight * 0.618f else 500f

/**
 * A measured height of 0 or less is treated as not yet measured, and the fallback is used instead.
 */
internal fun artworkResolvedContentHeight(
    measuredHeight: Float,
    fallbackHeight: Float,
): Float = if (measuredHeight > 0f) measuredHeight else fallbackHeight

/**
 * All sizing is derived on each render from attr and the observable fields, so changing any of
 * them re-lays out the panel, viewport and fade mask.
 */
class ArtworkExpandedInfoDrawerView : ComposeView<ArtworkExpandedInfoDrawerViewAttr, ArtworkExpandedInfoDrawerViewEvent>() {
    /**
     * Filled in by the ref blocks in body and null before the first render, which is why every
     * animation call reaches the views through safe calls.
     */
    private var bgviewRef: ViewRef<DivView>? = null
    private var viewRef: ViewRef<DivView>? = null
    /**
     * Stays 0 until a contentSizeChanged, scroll or scrollEnd event reports the real content
     * height; while it is 0 the text estimate is used.
     */
    internal var contentMeasuredHeight: Float by observable(0f)
    /**
     * The scroller's current vertical offset, read by showBottomFadeMask to tell whether the
     * bottom of the content is in view.
     */
    internal var contentOffsetY: Float by observable(0f)
    /**
     * Downward drag distance, applied as the panel's vertical translate offset; 0 means the panel
     * rests at its full height.
     */
    private var expandedPanelDragOffset: Float by observable(0f)
    /**
     * Pan anchors recorded on "start", so each "move" measures its distance from where the drag
     * began rather than adding per-event deltas.
     */
    private var expandedPanelPanStartPageY = 0f
    private var expandedPanelPanStartOffset = 0f
    private var expandedPanelAnimationTick: Int by observable(0)
    /**
     * While true, the transform uses a vertical percentage of 1f, which places the panel a full
     * panel height below its resting spot; it starts true so the first render is off-screen for
     * the slide-in.
     */
    private var expandedPanelEntering: Boolean by observable(true)

    override fun createEvent(): ArtworkExpandedInfoDrawerViewEvent {
        return ArtworkExpandedInfoDrawerViewEvent()
    }

    override fun createAttr(): ArtworkExpandedInfoDrawerViewAttr {
        return ArtworkExpandedInfoDrawerViewAttr()
    }

    /**
     * Only clears the anchors; callers reset expandedPanelDragOffset themselves.
     */
    private fun resetExpandedPanelPanState() {
        expandedPanelPanStartPageY = 0f
        expandedPanelPanStartOffset = 0f
    }

    /**
     * The panel animates from its entering transform to a 0 vertical percentage over 0.25 s while
     * keeping any drag offset, and the backdrop fades from 0 to 1 at the same time.
     */
    override fun viewDidLoad() {
        super.viewDidLoad()
        viewRef?.view?.animateToAttr(
            Animation.easeInOut(0.25f),
            {
                // Runs when the slide-in ends; without it, the next re-render would apply the
                // entering transform again and push the panel back off-screen.
                expandedPanelEntering = false
            }
        ) {
            transform(Translate(0f, 0f, 0f, expandedPanelTranslateOffset()))
        }
        bgviewRef?.view?.animateToAttr(Animation.linear(0.25f)) {
            opacity(1f)
        }
    }

    /**
     * Fades the backdrop and slides the panel back down. Resetting the state and calling
     * onCollapse wait for the slide's completion, so the callback fires only after the panel is
     * out of view.
     */
    private fun requestCollapse() {
        bgviewRef?.view?.animateToAttr(Animation.linear(0.25f)) {
            opacity(0f)
        }
        viewRef?.view?.animateToAttr(
            Animation.easeInOut(0.25f),
            {
                resetExpandedPanelPanState()
                expandedPanelDragOffset = 0f
                // Restores the off-screen transform so that re-renders after the slide keep the
                // panel hidden.
                expandedPanelEntering = true
                event.onCollapse?.invoke()
            }
        ) {
            transform(Translate(0f, 1f, 0f, expandedPanelTranslateOffset()))
        }
    }

    private fun expandedDescriptionText(): String {
        return artworkExpandedDescriptionText(attr.description)
    }

    private fun expandedPromptText(): String {
        return artworkExpandedPromptText(attr.promptText)
    }

    private fun hasExpandedDescriptionText(): Boolean {
        return expandedDescriptionText().isNotBlank()
    }

    private fun hasExpandedPromptText(): Boolean {
        return expandedPromptText().isNotBlank()
    }

    private fun expandedPanelMaxHeight(): Float {
        return artworkExpandedDrawerMaxHeight(attr.pageHeight)
    }

    /**
     * 28 is the handle row. When the button is shown, 60 more is added: 16 top padding plus the 44
     * button, giving 88.
     */
    private fun expandedPanelBaseHeight(): Float {
        return if (attr.showMakeSameButton) {
            88f
        } else {
            28f
        }
    }

    // Estimated content height used until the scroller reports a measured height.
    private fun expandedContentFallbackHeight(): Float {
        // 18 matches the label row's line height. A prompt adds its 12 top margin and one 21.75
        // line, so with both texts present the estimate is 72.25 + 33.75 = 106.
        val height = if (hasExpandedDescriptionText()) 72.25f else 18f
        return if (hasExpandedPromptText()) height + 12f + 21.75f else height
    }

    /**
     * For page height 800 with the button shown, 494.4 - 88 = 406.4. The floor of 18 keeps at
     * least one label row visible when the base height exceeds the maximum.
     */
    private fun expandedContentViewportMaxHeight(): Float {
        return (expandedPanelMaxHeight() - expandedPanelBaseHeight()).coerceAtLeast(18f)
    }

    /**
     * Uses the measured height once known, else the estimate, and never more than the viewport
     * maximum; longer content then scrolls inside the scroller.
     */
    internal fun expandedContentViewportHeight(): Float {
        return artworkResolvedContentHeight(
            contentMeasuredHeight,
            expandedContentFallbackHeight()
        ).coerceAtMost(expandedContentViewportMaxHeight())
    }

    /**
     * The fade shows only when measured content overflows the viewport and the bottom is more than
     * 1 unscrolled. With content 500 and viewport 400, offset 0 gives 400 < 499 and the fade
     * shows; offset 99.5 gives 499.5, which hides it.
     */
    private fun showBottomFadeMask(): Boolean {
        if (contentMeasuredHeight <= 0f) {
            return false
        }
        val viewportHeight = expandedContentViewportHeight()
        if (contentMeasuredHeight <= viewportHeight) {
            return false
        }
        return contentOffsetY + viewportHeight < contentMeasuredHeight - 1f
    }

    /**
     * The cap only matters when the 18 floor applies: with max 60 and base 88 the viewport is 18,
     * giving 106, which is cut to 60.
     */
    private fun expandedPanelHeight(): Float {
        return (expandedPanelBaseHeight() + expandedContentViewportHeight()).coerceAtMost(expandedPanelMaxHeight())
    }

    /**
     * Clamped so a drag can move the panel down at most its own height and never up past its
     * resting spot.
     */
    private fun expandedPanelTranslateOffset(): Float {
        return expandedPanelDragOffset.coerceIn(0f, expandedPanelHeight())
    }

    private fun expandedPanelTransform(): Translate {
        return if (expandedPanelEntering) {
            Translate(0f, 1f, 0f, expandedPanelTranslateOffset())
        } else {
            Translate(0f, 0f, 0f, expandedPanelTranslateOffset())
        }
    }

    /**
     * Pan states arrive as strings; any other state is ignored. Upward motion counts as 0, so the
     * panel can't be lifted above rest.
     */
    private fun handleExpandedPanelPan(state: String, pageY: Float) {
        val maxOffset = expandedPanelHeight().coerceAtLeast(0f)
        // With no panel height, there is nothing to drag and no close threshold to compare
        // against.
        if (maxOffset <= 0f) {
            return
        }
        when (state) {
            "start" -> {
                expandedPanelPanStartPageY = pageY
                expandedPanelPanStartOffset = expandedPanelDragOffset
            }

            "move" -> {
                val deltaY = (pageY - expandedPanelPanStartPageY).coerceAtLeast(0f)
                expandedPanelDragOffset = (expandedPanelPanStartOffset + deltaY).coerceIn(0f, maxOffset)
            }

            "end", "cancel" -> {
                // The threshold is the smaller of 24 and a third of the panel height, but at least
                // 8. Height 300 gives 24, height 40 gives 13.2, and height 20 gives 6.6, which is
                // raised to 8.
                val closeThreshold = minOf(24f, maxOffset * 0.33f)
                    .coerceAtLeast(8f)
                if (expandedPanelDragOffset >= closeThreshold) {
                    requestCollapse()
                } else {
                    // Below the threshold the panel snaps back: zeroing the drag offset re-renders
                    // the transform at rest.
                    resetExpandedPanelPanState()
                    expandedPanelAnimationTick += 1
                    expandedPanelDragOffset = 0f
                }
            }
        }
    }

    override fun body(): ViewBuilder {
        // Taken once per body build: at least 34, added both to the panel height and as bottom
        // padding of the content column.
        val bottomInset = maxOf(pagerData.safeAreaInsets.bottom, 34f)
        return {
            View {
                attr {
                    positionAbsolute()
                    left(0f)
                    right(0f)
                    top(0f)
                    bottom(0f)
                }
                // The backdrop sits at zIndex 10, under the panel at 11. It starts fully
                // transparent, and viewDidLoad and requestCollapse fade it in and out through
                // bgviewRef.
                View {
                    ref {
                        bgviewRef = it
                    }
                    attr {
                        positionAbsolute()
                        left(0f)
                        right(0f)
                        top(0f)
                        bottom(0f)
                        zIndex(10)
                        backgroundColor(Color(0, 0, 0, 0.3f))
                        opacity(0f)
                    }
                    event {
                        click {
                            println("[ArtworkExpandedInfoDrawer] 点击遮罩收起")
                            requestCollapse()
                        }
                    }
                }

                // The panel is anchored to the bottom. Its height and transform are read from the
                // observable-driven helpers, so dragging and content measurement move and resize
                // it.
                View {
                    ref {
                        viewRef = it
                    }
                    attr {
                        positionAbsolute()
                        left(0f)
                        right(0f)
                        bottom(0f)
                        zIndex(11)
                        height(expandedPanelHeight() + bottomInset)
                        borderRadius(12f, 12f, 0f, 0f)
                        overflow(true)
                        backgroundColor(Color(0xFF1E1E1EL))
                        flexDirectionColumn()
                        opacity(this@ArtworkExpandedInfoDrawerView.attr.uiOpacity)
                        // While entering is true this yields the off-screen transform; after the
                        // slide-in, only the clamped drag offset moves the panel.
                        transform(expandedPanelTransform())
                    }
                    // This 28-high row is the base height's handle part and the only area that
                    // receives pan gestures; drags on the content below scroll the scroller
                    // instead.
                    View {
                        attr {
                            height(28f)
                            alignItemsCenter()
                            justifyContentCenter()
                        }
                        event {
                            click {
                                println("[ArtworkExpandedInfoDrawer] 点击手柄收起")
                                requestCollapse()
                            }
                            pan { event ->
                                handleExpandedPanelPan(event.state, event.pageY)
                            }
                        }
                        View {
                            attr {
                                width(40f)
                                height(4f)
                                borderRadius(2f)
                                backgroundColor(Color(255, 255, 255, 0.1f))
                            }
                        }
                    }
                    View {
                        attr {
                            flex(1f)
                            // The 16 side paddings match the pageWidth - 32 widths given to the
                            // scroller and its content.
                            padding(left = 16f, bottom = bottomInset, right = 16f)
                            flexDirectionColumn()
                        }
                        // Relative positioning lets the absolutely positioned fade mask sit at the
                        // bottom edge of this viewport.
                        View {
                            attr {
                                positionRelative()
                                height(expandedContentViewportHeight())
                            }
                            Scroller {
                                attr {
                                    // With an unknown or tiny page width, no explicit width is set
                                    // and the scroller falls back to its layout width.
                                    if (this@ArtworkExpandedInfoDrawerView.attr.pageWidth > 32f) {
                                        width(this@ArtworkExpandedInfoDrawerView.attr.pageWidth - 32f)
                                    }
                                    height(expandedContentViewportHeight())
                                    scrollEnable(true)
                                    bouncesEnable(false)
                                    flingEnable(false)
                                    scrollWithParent(false)
                                    // SELF_ONLY in both directions keeps scrolling inside the
                                    // scroller rather than passing it to enclosing scroll views.
                                    nestedScroll(KRNestedScrollMode.SELF_ONLY, KRNestedScrollMode.SELF_ONLY)
                                    showScrollerIndicator(false)
                                }
                                event {
                                    // The first report replaces the text estimate. Comparing
                                    // before assigning avoids writing an unchanged value to the
                                    // observable.
                                    contentSizeChanged { _, height ->
                                        if (contentMeasuredHeight != height) {
                                            contentMeasuredHeight = height
                                        }
                                        println("[ArtworkExpandedInfoDrawer][content] contentSizeChanged height=$height viewHeight=${expandedContentViewportHeight()}")
                                    }
                                    // Keeps the measured height and offset current while
                                    // scrolling, so the fade mask hides once the bottom is
                                    // reached.
                                    scroll { event ->
                                        if (contentMeasuredHeight != event.contentHeight) {
                                            contentMeasuredHeight = event.contentHeight
                                        }
                                        if (contentOffsetY != event.offsetY) {
                                            contentOffsetY = event.offsetY
                                        }
                                    }
                                    dragBegin { event ->
                                        println("[ArtworkExpandedInfoDrawer][content] dragBegin offsetY=${event.offsetY} contentHeight=${event.contentHeight} viewHeight=${event.viewHeight}")
                                    }
                                    // Syncs the final offset after scrolling stops, so the fade
                                    // mask's state matches where the scroll came to rest.
                                    scrollEnd { event ->
                                        if (contentMeasuredHeight != event.contentHeight) {
                                            contentMeasuredHeight = event.contentHeight
                                        }
                                        if (contentOffsetY != event.offsetY) {
                                            contentOffsetY = event.offsetY
                                        }
                                        println("[ArtworkExpandedInfoDrawer][content] scrollEnd offsetY=${event.offsetY} contentHeight=${event.contentHeight} viewHeight=${event.viewHeight}")
                                    }
                                }
                                View {
                                    attr {
                                        flexDirectionColumn()
                                        if (this@ArtworkExpandedInfoDrawerView.attr.pageWidth > 32f) {
                                            width(this@ArtworkExpandedInfoDrawerView.attr.pageWidth - 32f)
                                        }
                                    }
                                    vif({ hasExpandedDescriptionText() }) {
                                        Text {
                                            attr {
                                                text(expandedDescriptionText())
                                                fontSize(15f)
                                                lineHeight(21.75f)
                                                color(Color(255, 255, 255, 0.8f))
                                            }
                                        }
                                    }
                                    // The divider is gated on the same condition as the
                                    // description, so it appears only between the description and
                                    // the label row.
                                    vif({ hasExpandedDescriptionText() }) {
                                        View {
                                            attr {
                                                marginTop(16f)
                                                height(0.5f)
                                                backgroundColor(Color(255, 255, 255, 0.1f))
                                            }
                                        }
                                    }
                                    View {
                                        attr {
                                            // The 16 top margin only separates the row from the
                                            // divider; without a description the row starts at the
                                            // top.
                                            marginTop(if (hasExpandedDescriptionText()) 16f else 0f)
                                            flexDirectionRow()
                                            alignItemsCenter()
                                        }
                                        vif({
                                            showArtworkReferImage(
                                                this@ArtworkExpandedInfoDrawerView.attr.taskSubType,
                                                this@ArtworkExpandedInfoDrawerView.attr.referImageUrl
                                            )
                                        }) {
                                            ReferencePreviewImage {
                                                attr {
                                                    src(this@ArtworkExpandedInfoDrawerView.attr.referImageUrl)
                                                    width(16f)
                                                    height(16f)
                                                    borderRadius(4f)
                                                    marginRight(6f)
                                                }
                                            }
                                        }
                                        Text {
                                            attr {
                                                // A blank sub-type is turned into null, which gives
                                                // the generic label.
                                                text(artworkGenTypeLabel(this@ArtworkExpandedInfoDrawerView.attr.taskSubType.takeIf { it.isNotBlank() }))
                                                fontSize(12f)
                                                lineHeight(18f)
                                                color(Color(255, 255, 255, 0.6f))
                                            }
                                        }
                                        // The separator and the ratio text share one condition, so
                                        // the separator never appears without a ratio.
                                        vif({ this@ArtworkExpandedInfoDrawerView.attr.ratioText.isNotBlank() }) {
                                            View {
                                                attr {
                                                    width(1f)
                                                    height(12f)
                                                    marginLeft(8f)
                                                    marginRight(8f)
                                                    backgroundColor(Color(255, 255, 255, 0.1f))
                                                }
                                            }
                                            Text {
                                                attr {
                                                    text("比例 ${this@ArtworkExpandedInfoDrawerView.attr.ratioText}")
                                                    fontSize(12f)
                                                    lineHeight(18f)
                                                    color(Color(255, 255, 255, 0.6f))
                                                }
                                            }
                                        }
                                    }
                                    vif({ hasExpandedPromptText() }) {
                                        Text {
                                            attr {
                                                marginTop(12f)
                                                text("提示词：${expandedPromptText()}")
                                                fontSize(15f)
                                                lineHeight(21.75f)
                                                color(Color(255, 255, 255, 0.8f))
                                            }
                                        }
                                    }
                                }
                            }
                            // The gradient runs from transparent to the panel's own 0xFF1E1E1E
                            // background, so overflowing text fades into the panel over its last
                            // 40 units.
                            vif({ showBottomFadeMask() }) {
                                View {
                                    attr {
                                        positionAbsolute()
                                        left(0f)
                                        right(0f)
                                        bottom(0f)
                                        height(40f)
                                        backgroundLinearGradient(
                                            Direction.TO_BOTTOM,
                                            ColorStop(Color(30, 30, 30, 0f), 0f),
                                            ColorStop(Color(0xFF1E1E1EL), 1f),
                                        )
                                        zIndex(1)
                                    }
                                }
                            }
                        }
                        // The flexible spacer pushes the button row to the bottom of the content
                        // column when the content is shorter than the space.
                        View {
                            attr {
                                flex(1f)
                            }
                        }
                        // 16 top padding plus the 44-high button make up the 60 that
                        // expandedPanelBaseHeight adds when this row is shown.
                        vif({ this@ArtworkExpandedInfoDrawerView.attr.showMakeSameButton }) {
                            View {
                                attr {
                                    paddingTop(16f)
                                    flexDirectionRow()
                                    justifyContentFlexEnd()
                                }
                                View {
                                    attr {
                                        width(108f)
                                        height(44f)
                                        borderRadius(12f)
                                        backgroundColor(Color.WHITE)
                                        alignItemsCenter()
                                        justifyContentCenter()
                                    }
                                    event {
                                        click {
                                            println("[ArtworkExpandedInfoDrawer] 点击做同款")
                                            // The drawer only reports the tap and does not
                                            // collapse itself; the handler is skipped when it is
                                            // not set.
                                            this@ArtworkExpandedInfoDrawerView.event.onCreateSimilar?.invoke()
                                        }
                                    }
                                    Text {
                                        attr {
                                            text("做同款")
                                            fontSize(15f)
                                            fontWeightMedium()
                                            lineHeight(21.75f)
                                            color(Color(0xFF111111L))
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
