/*
 * Shows a row of activity cards in which one card at a time is drawn double width, with a timer
 * moving that wide slot to the next card and wrapping back to the first. Callers fill the
 * observable list with updateActivities and then call onDataChanged, which resets the wide slot
 * and starts the timer chain; destroy cancels the pending timer. In cardWidth, the content width
 * is split into four units and three gaps, so the wide card plus two narrow cards and their gaps
 * fill the row exactly. cardLeft adds up the widths of the preceding cards. Every card reads the
 * same wide index and animates when it changes. Tapping the title repeatedly calls openDemoPage.
 */
package com.miravik.kuikly.shared.components.home

import com.miravik.kuikly.shared.pages.home.HomeHotActivityConfig
import com.tencent.kuikly.core.base.Animation
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.directives.vforIndex
import com.tencent.kuikly.core.directives.velse
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.global.GlobalFunctions
import com.tencent.kuikly.core.layout.FlexJustifyContent
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.reactive.handler.observableList
import com.tencent.kuikly.core.timer.setTimeout
import com.tencent.kuikly.core.views.Canvas
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import kotlin.math.PI

class HotPlaySection(
    private val pagerId: String,
    private val pageViewWidth: Float,
    private val isAndroid: Boolean,
    private val onActivityClick: (HomeHotActivityConfig, Int) -> Unit,
    private val openDemoPage: () -> Unit
) {
    /**
     * Observable, so the vif and vforIndex blocks in render rebuild the strip when its contents
     * change.
     */
    private var activities by observableList<HomeHotActivityConfig>()

    /**
     * The index can fall out of range after the list shrinks, so every reader clamps it before
     * use.
     */
    private var hotActivityWideIndex by observable(0)

    /**
     * This counter is not reset over time, so any five taps, however far apart, reach the
     * threshold.
     */
    private var demoTapCount = 0
    /**
     * Holds the id returned by setTimeout, which is needed to cancel the callback; it is null when
     * no tick is pending.
     */
    private var hotActivityAutoScrollTimeoutRef: String? = null

    /**
     * The list is replaced in place, which does not reset the wide index or the timer; call
     * onDataChanged afterwards for that.
     */
    fun updateActivities(items: List<HomeHotActivityConfig>) {
        activities.clear()
        activities.addAll(items)
    }

    fun destroy() {
        stopHotActivityAutoScroll()
    }

    fun onDataChanged() {
        // The index is reset before restarting, so the first tick moves the wide slot from card 0
        // to card 1.
        hotActivityWideIndex = 0
        restartHotActivityAutoScroll()
    }

    /**
     * Example: index 5 with 3 items is clamped to 2, and 0 or 1 items always give 0.
     */
    private fun normalizedHotActivityWideIndex(): Int {
        return when {
            activities.size <= 1 -> 0
            else -> hotActivityWideIndex.coerceIn(0, activities.lastIndex)
        }
    }

    private fun restartHotActivityAutoScroll() {
        // Stopping first keeps at most one timer chain per section, even when this is called many
        // times.
        stopHotActivityAutoScroll()
        if (activities.size <= 1) {
            return
        }
        scheduleNextHotActivityAutoScroll(HOME_HOT_ACTIVITY_AUTO_SCROLL_INTERVAL_MS.toInt())
    }

    private fun stopHotActivityAutoScroll() {
        hotActivityAutoScrollTimeoutRef?.let { GlobalFunctions.destroyGlobalFunction(pagerId, it) }
        hotActivityAutoScrollTimeoutRef = null
    }

    private fun scheduleNextHotActivityAutoScroll(delayMs: Int) {
        if (activities.size <= 1) {
            return
        }
        // Each tick schedules the next one, forming a chain that runs until
        // stopHotActivityAutoScroll cancels the pending id.
        hotActivityAutoScrollTimeoutRef = setTimeout(pagerId, delayMs) {
            // The id is cleared because it has already fired, so a later stop does not destroy a
            // spent function.
            hotActivityAutoScrollTimeoutRef = null
            // The list may have shrunk between scheduling and firing, and then the chain ends
            // here.
            if (activities.size <= 1) {
                hotActivityWideIndex = 0
            } else {
                // Example: with 4 items and index 3, the next index is (3 + 1) % 4 = 0, so the
                // slot wraps to the first card.
                hotActivityWideIndex = (normalizedHotActivityWideIndex() + 1) % activities.size
                scheduleNextHotActivityAutoScroll(HOME_HOT_ACTIVITY_AUTO_SCROLL_INTERVAL_MS.toInt())
            }
        }
    }

    private fun cardWidth(index: Int): Float {
        val wideIndex = if (activities.size <= 1) 0 else hotActivityWideIndex.coerceIn(0, activities.lastIndex)
        // Example: for a width of 375, content is 343, unit = (343 - 24) / 4 = 79.75, and the wide
        // card is 79.75 * 2 + 8 = 167.5.
        val unitWidth = (pageViewWidth - HOME_WATERFALL_HORIZONTAL_PADDING * 2).let { contentWidth ->
            if (contentWidth > 24f) {
                (contentWidth - HOME_HOT_ACTIVITY_ITEM_GAP * 3f) / 4f
            } else {
                // This fixed fallback applies when the content is 24 or narrower, which is too
                // small to hold the three gaps.
                72f
            }
        }
        return if (index == wideIndex) {
            unitWidth * 2f + HOME_HOT_ACTIVITY_ITEM_GAP
        } else {
            unitWidth
        }
    }

    private fun cardLeft(index: Int): Float {
        // Example: if card 0 is wide at 167.5, card 1 starts at 175.5 and card 2 at 175.5 + 79.75
        // + 8 = 263.25.
        var left = 0f
        for (i in 0 until index) {
            left += cardWidth(i) + HOME_HOT_ACTIVITY_ITEM_GAP
        }
        return left
    }

    /**
     * This uses the same unit formula as cardWidth but does not depend on the index, so every
     * card's image shares one width.
     */
    private fun wideWidth(): Float {
        return (pageViewWidth - HOME_WATERFALL_HORIZONTAL_PADDING * 2).let { contentWidth ->
            val unitWidth = if (contentWidth > 24f) {
                (contentWidth - HOME_HOT_ACTIVITY_ITEM_GAP * 3f) / 4f
            } else {
                72f
            }
            unitWidth * 2f + HOME_HOT_ACTIVITY_ITEM_GAP
        }
    }

    private fun ViewContainer<*, *>.renderCard(activity: HomeHotActivityConfig, index: Int) {
        // Read once so all cards in this pass size their images the same.
        val wideWidth = wideWidth()
        View {
            attr {
                absolutePosition(0f, cardLeft(index))
                size(cardWidth(index), HOME_HOT_ACTIVITY_HEIGHT)
                overflow(true)
                if (isAndroid) {
                    borderRadius(8f)
                }
                backgroundColor(Color(0xFF181818L))
                // Because the animation is keyed on the wide index, card size and position ease
                // over 0.28 s whenever the slot moves.
                animate(Animation.easeInOut(0.28f), hotActivityWideIndex)
            }
            event {
                click {
                    onActivityClick(activity, index)
                }
            }
            Image {
                attr {
                    // The image keeps the wide width and is shifted left by half the difference,
                    // which centres it. Example: for a narrow card of 79.75, the shift is -(167.5
                    // - 79.75) / 2 = -43.875.
                    absolutePosition(0f, -(wideWidth - cardWidth(index)) / 2f)
                    size(wideWidth, HOME_HOT_ACTIVITY_HEIGHT)
                    src(activity.url)
                    resizeCover()
                    animate(Animation.easeInOut(0.28f), hotActivityWideIndex)
                }
            }
            View {
                attr {
                    absolutePosition(0f, 0f, 0f, 0f)
                    paddingLeft(10f)
                    paddingRight(10f)
                    paddingTop(24f)
                    paddingBottom(10f)
                    justifyContent(FlexJustifyContent.FLEX_END)
                }
                Text {
                    attr {
                        // A blank name falls back to a fixed default label.
                        text(activity.name.ifBlank { "热门活动" })
                        fontSize(13f)
                        fontWeightMedium()
                        color(Color.WHITE)
                        lines(1)
                    }
                }
            }
            // Corner masks that round the card off where borderRadius is not applied
            if (!isAndroid) {
                // Each top mask is a CORNER_RADIUS square whose area outside a quarter circle is
                // filled; the right mask's x follows cardWidth, so it animates as well.
                listOf(true, false).forEach { isLeft ->
                    Canvas(
                        {
                            attr {
                                absolutePosition(0f, if (isLeft) 0f else cardWidth(index) - CORNER_RADIUS)
                                size(CORNER_RADIUS, CORNER_RADIUS)
                                animate(Animation.easeInOut(0.28f), hotActivityWideIndex)
                            }
                        }
                    ) { ctx, _, _ ->
                        ctx.beginPath()
                        if (isLeft) {
                            ctx.moveTo(0f, 0f)
                            ctx.lineTo(CORNER_RADIUS, 0f)
                            // The arc runs counter-clockwise from the top to the left of a circle
                            // centred at (R, R), closing the region between the curve and the
                            // corner.
                            ctx.arc(CORNER_RADIUS, CORNER_RADIUS, CORNER_RADIUS, (PI * 3 / 2).toFloat(), PI.toFloat(), true)
                            ctx.closePath()
                        } else {
                            ctx.moveTo(0f, 0f)
                            ctx.lineTo(CORNER_RADIUS, 0f)
                            ctx.lineTo(CORNER_RADIUS, CORNER_RADIUS)
                            ctx.arc(0f, CORNER_RADIUS, CORNER_RADIUS, 0f, (PI * 3 / 2).toFloat(), true)
                            ctx.closePath()
                        }
                        ctx.fillStyle(Color(0xFF111111L))
                        ctx.fill()
                    }
                }
                // The bottom masks sit at the card height minus the radius and use mirrored arcs.
                listOf(true, false).forEach { isLeft ->
                    Canvas(
                        {
                            attr {
                                absolutePosition(
                                    HOME_HOT_ACTIVITY_HEIGHT - CORNER_RADIUS,
                                    if (isLeft) 0f else cardWidth(index) - CORNER_RADIUS
                                )
                                size(CORNER_RADIUS, CORNER_RADIUS)
                                animate(Animation.easeInOut(0.28f), hotActivityWideIndex)
                            }
                        }
                    ) { ctx, _, _ ->
                        ctx.beginPath()
                        if (isLeft) {
                            ctx.moveTo(0f, 0f)
                            ctx.arc(CORNER_RADIUS, 0f, CORNER_RADIUS, PI.toFloat(), (PI / 2).toFloat(), true)
                            ctx.lineTo(0f, CORNER_RADIUS)
                            ctx.closePath()
                        } else {
                            ctx.moveTo(0f, CORNER_RADIUS)
                            ctx.arc(0f, 0f, CORNER_RADIUS, (PI / 2).toFloat(), 0f, true)
                            ctx.lineTo(CORNER_RADIUS, CORNER_RADIUS)
                            ctx.lineTo(0f, CORNER_RADIUS)
                            ctx.closePath()
                        }
                        ctx.fillStyle(Color(0xFF111111L))
                        ctx.fill()
                    }
                }
            }
        }
    }

    fun render(container: ViewContainer<*, *>) {
        container.View {
            attr {
                flexDirectionColumn()
                paddingLeft(HOME_WATERFALL_HORIZONTAL_PADDING)
                paddingRight(HOME_WATERFALL_HORIZONTAL_PADDING)
                paddingTop(12f)
                paddingBottom(12f)
            }
            View {
                attr {
                    height(48f)
                    justifyContentCenter()
                }
                Text {
                    attr {
                        text("🔥热门玩法")
                        fontSize(17f)
                        fontWeightMedium()
                        color(Color(0xCCFFFFFFL))
                    }
                    // Tapping the title repeatedly opens the demo page
                    event {
                        click {
                            demoTapCount += 1
                            // The counter resets only once it reaches the threshold, so each group
                            // of five taps opens the page once.
                            if (demoTapCount >= DEMO_TAP_REQUIRED_COUNT) {
                                demoTapCount = 0
                                openDemoPage()
                            }
                        }
                    }
                }
            }
            // An empty list shows a fixed placeholder box at the strip's height instead of cards.
            vif({ activities.isEmpty() }) {
                View {
                    attr {
                        height(HOME_HOT_ACTIVITY_HEIGHT)
                        borderRadius(12f)
                        backgroundColor(Color(0x141FFFFFFFL))
                        alignItemsCenter()
                        justifyContentCenter()
                    }
                    Text {
                        attr {
                            text("热门玩法准备中")
                            fontSize(14f)
                            color(Color(0x99FFFFFFL))
                        }
                    }
                }
            }
            velse {
                View {
                    attr {
                        // The width matches the content width used by cardWidth, and the cards are
                        // placed absolutely inside it by cardLeft.
                        width(pageViewWidth - HOME_WATERFALL_HORIZONTAL_PADDING * 2)
                        height(HOME_HOT_ACTIVITY_HEIGHT)
                    }
                    vforIndex({ activities }) { activity, index, _ ->
                        renderCard(activity, index)
                    }
                }
            }
        }
    }
}
