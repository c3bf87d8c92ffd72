/*
 * Renders a full-page bottom-sheet overlay with a dimmed backdrop, a 650-high dark sheet with a
 * drag handle, two step cards, two buttons and a short-lived toast. Observable fields drive the
 * rendering. Setting closing fades the backdrop and slides the sheet out, and a 220 ms timer then
 * fires onDismiss. Drag input flows from the handle's pan event into handleDrag, which moves the
 * sheet by dragOffsetY and, on release, either dismisses it or snaps it back. The backdrop and the
 * secondary button share onBrowseClick, while the primary button copies a link through the bridge
 * module and shows the toast.
 */
package com.miravik.kuikly.shared.components.common

import com.miravik.kuikly.shared.base.BridgeModule
import com.tencent.kuikly.core.base.Animation
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ComposeView
import com.tencent.kuikly.core.base.Translate
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.reactive.ObservableThreadSafetyMode
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.timer.setTimeout
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.Text
import kotlin.math.min
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.ImageUri
import com.tencent.kuikly.core.views.Image

/**
 * Attributes supply the bridge module and the closePageOnBrowse switch. Events supply onDismiss,
 * which runs after the close animation, or right away when the page is closed without a bridge.
 */
class AccountSheetOverlayView : ComposeView<AccountSheetOverlayAttr, AccountSheetOverlayEvent>() {
    override fun createAttr(): AccountSheetOverlayAttr = AccountSheetOverlayAttr(this)

    override fun createEvent(): AccountSheetOverlayEvent = AccountSheetOverlayEvent()

    /**
     * closing is set once and never cleared here, so after the first dismiss request every later
     * drag and dismiss request is ignored.
     */
    private var closing by observable(ObservableThreadSafetyMode.NONE, false)
    private var copiedToastVisible by observable(ObservableThreadSafetyMode.NONE, false)
    /**
     * Vertical pixel offset of the sheet from its resting position, kept within 0..650 by
     * handleDrag and rendered as the translate offsetY.
     */
    private var dragOffsetY by observable(ObservableThreadSafetyMode.NONE, 0f)
    /**
     * Anchors for the current gesture; they are plain fields because they never need to trigger a
     * re-render.
     */
    private var dragStartPageY = 0f
    private var dragStartOffsetY = 0f
    /**
     * Used only as an animation key: bumping it makes the snap-back to offset 0 animate, while
     * move updates leave it unchanged and are not animated.
     */
    private var dragAnimationTick by observable(ObservableThreadSafetyMode.NONE, 0)

    override fun body(): ViewBuilder {
        val pageWidth = pagerData.pageViewWidth
        val pageHeight = pagerData.pageViewHeight
        // Leaves 16 of horizontal padding on each side; on a 375-wide page contentWidth is 343 and
        // each half button is (343 - 8) / 2 = 167.5, the 8 being the first button's right margin.
        val contentWidth = pageWidth - 32f
        val halfBtnWidth = (contentWidth - 8f) / 2f
        // Without a bridge module the overlay renders nothing at all.
        val bridgeModule = attr.bridgeModule ?: return {}

        return {
            attr {
                positionAbsolute()
                left(0f)
                top(0f)
                right(0f)
                bottom(0f)
                // Full-page absolute box with a high z-index so it sits above the rest of the
                // page.
                zIndex(1000)
                width(pageWidth)
                height(pageHeight)
            }

            View {
                attr {
                    absolutePositionAllZero()
                    backgroundColor(Color(0, 0, 0, 0.5f))
                    opacity(if (closing) 0f else 1f)
                    animate(Animation.easeInOut(0.22f), closing)
                    // Swallows touch-down so taps never reach the page underneath; a tap on the
                    // backdrop behaves like the browse button.
                    consumeTouchDown(true)
                }
                event {
                    click {
                        onBrowseClick()
                    }
                }
            }

            View {
                attr {
                    positionAbsolute()
                    left(0f)
                    right(0f)
                    bottom(0f)
                    width(pageWidth)
                    height(650f)
                    padding(top = 12f, left = 16f, right = 16f)
                    borderRadius(12f, 12f, 0f, 0f)
                    backgroundColor(Color(0xFF1E1E1EL))
                    flexDirectionColumn()
                    alignItemsCenter()
                    // While closing, the percentage-Y value 1 slides the sheet down by its own
                    // height; dragOffsetY adds the finger offset in pixels.
                    transform(Translate(0f, if (closing) 1f else 0f, offsetY = dragOffsetY))
                    // The key is -1 while closing, which animates the slide-out; otherwise it is
                    // the snap-back tick, so only tick changes animate.
                    animate(Animation.easeInOut(0.22f), if (closing) -1 else dragAnimationTick)
                }

                // 28-high grab area around the visible handle; pan events here are the sheet's
                // only drag source.
                View {
                    attr {
                        width(contentWidth)
                        height(28f)
                        alignItemsCenter()
                        justifyContentCenter()
                    }
                    event {
                        pan { params ->
                            handleDrag(params.state, params.pageY)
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

                Text {
                    attr {
                        width(contentWidth)
                        marginTop(12f)
                        text("关联账户，解锁全部功能")
                        fontFamily("PingFang SC")
                        fontSize(17f)
                        lineHeight(24f)
                        fontWeightMedium()
                        color(Color(255, 255, 255, 0.8f))
                        textAlignCenter()
                    }
                }

                AccountStepCard(
                    tag = "STEP 1",
                    title = "关联腾讯营销账户",
                    description = "前往妙思平台 → 头像 → 关联组织 → 去关联",
                    imageName = "account_sheet_step1.png",
                    imageHeight = 24f,
                    marginTop = 12f,
                    cardWidth = contentWidth
                )
                AccountStepCard(
                    tag = "STEP 2",
                    title = "关联腾讯妙思 (电脑端) 账户",
                    description = "前往妙思平台 → APP → 绑定手机号",
                    imageName = "account_sheet_step2.png",
                    imageHeight = 16f,
                    marginTop = 12f,
                    cardWidth = contentWidth
                )

                // Flexible spacer that takes up the rest of the column height.
                View {
                    attr { flex(1f) }
                }

                // Placed absolutely 42 above the sheet bottom, so the button row ignores the flow
                // of the cards above it.
                View {
                    attr {
                        positionAbsolute()
                        left(16f)
                        right(16f)
                        bottom(42f)
                        width(contentWidth)
                        height(44f)
                        flexDirectionRow()
                    }

                    SheetButton(
                        label = "先逛逛",
                        fg = Color(255, 255, 255, 0.8f),
                        bg = Color(255, 255, 255, 0.12f),
                        buttonWidth = halfBtnWidth,
                        marginRight = 8f,
                        bold = false,
                        hasBorderImg = true
                    ) {
                        onBrowseClick()
                    }

                    SheetButton(
                        label = "去电脑端关联",
                        fg = Color(0xFF111111L),
                        bg = Color.WHITE,
                        buttonWidth = halfBtnWidth
                    ) {
                        // Copies the link and confirms with the toast; the sheet stays open.
                        bridgeModule.copyToPasteboard("https://miravik.qq.com")
                        showCopiedToast()
                    }
                }
            }

            // Centered toast layer, mounted only while copiedToastVisible is true.
            vif({ copiedToastVisible }) {
                View {
                    attr {
                        absolutePositionAllZero()
                        alignItemsCenter()
                        justifyContentCenter()
                    }

                    View {
                        attr {
                            width(112f)
                            height(44f)
                            borderRadius(8f)
                            backgroundColor(Color(0, 0, 0, 0.82f))
                            alignItemsCenter()
                            justifyContentCenter()
                        }
                        Text {
                            attr {
                                text("✅ 已复制链接")
                                fontFamily("PingFang SC")
                                fontSize(15f)
                                lineHeight(21f)
                                color(Color.WHITE)
                                textAlignCenter()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows the toast and hides it again after 1600 ms through a page-scoped timer.
     */
    private fun showCopiedToast() {
        copiedToastVisible = true
        setTimeout(pagerId, 1600) {
            copiedToastVisible = false
        }
    }

    /**
     * When closePageOnBrowse is false, the sheet plays its own close animation. Otherwise the
     * whole page is closed through the bridge, or, with no bridge, onDismiss fires at once without
     * any animation.
     */
    private fun onBrowseClick() {
        if (!attr.closePageOnBrowse) {
            requestDismiss()
            return
        }

        val bridgeModule = attr.bridgeModule
        if (bridgeModule != null) {
            bridgeModule.closePage()
        } else {
            event.onDismiss?.invoke()
        }
    }

    /**
     * The closing guard makes repeated requests harmless. With resetDrag true, the offset snaps to
     * 0 in the same update that sets closing, so the slide-out starts from the rest position. The
     * drag path passes false, so the sheet leaves from where the finger let go.
     */
    private fun requestDismiss(resetDrag: Boolean = true) {
        if (closing) return

        copiedToastVisible = false
        if (resetDrag) {
            resetDragState()
        }
        closing = true
        // 220 ms matches the 0.22 s easeInOut of the backdrop and sheet, so onDismiss fires once
        // the animation has run.
        setTimeout(pagerId, 220) {
            resetDragState()
            event.onDismiss?.invoke()
        }
    }

    /**
     * Handles the pan states by name; unknown states are ignored, and so is every gesture once
     * closing is set.
     */
    private fun handleDrag(state: String, pageY: Float) {
        if (closing) {
            return
        }
        when (state) {
            "start" -> {
                dragStartPageY = pageY
                // Starting from the current offset lets a new gesture continue from where the
                // sheet already sits.
                dragStartOffsetY = dragOffsetY
            }

            "move" -> {
                // Upward movement is clamped to zero, so the sheet never rises above its rest
                // position, and the total offset is capped at the 650 sheet height. Example: a
                // gesture starting at pageY 300 with the finger now at 420 gives delta 120 and an
                // offset of 120.
                val delta = (pageY - dragStartPageY).coerceAtLeast(0f)
                dragOffsetY = (dragStartOffsetY + delta).coerceIn(0f, 650f)
            }

            "end", "cancel" -> {
                // Dismiss when dragged far enough, otherwise snap the sheet back.
                val threshold = min(120f, 650f * 0.25f).coerceAtLeast(8f)
                // threshold evaluates to min(120, 162.5) = 120, so in the example above an offset
                // of 120 dismisses, while 119 snaps back.
                if (dragOffsetY >= threshold) {
                    requestDismiss(resetDrag = false)
                } else {
                    // Bumping the tick before zeroing the offset makes the return to rest animate.
                    dragAnimationTick++
                    resetDragState()
                }
            }
        }
    }

    /**
     * Zeroes both gesture anchors and the visible offset.
     */
    private fun resetDragState() {
        dragStartPageY = 0f
        dragStartOffsetY = 0f
        dragOffsetY = 0f
    }
}

/**
 * DSL entry point that adds the overlay as a child and applies init, where attr and event are
 * configured.
 */
fun ViewContainer<*, *>.AccountSheetOverlay(init: AccountSheetOverlayView.() -> Unit) {
    addChild(AccountSheetOverlayView(), init)
}

/**
 * Fixed 44-high rounded button; a click anywhere on it runs onClick.
 */
internal fun ViewContainer<*, *>.SheetButton(
    label: String,
    fg: Color,
    bg: Color,
    buttonWidth: Float,
    marginRight: Float = 0f,
    bold: Boolean = true,
    hasBorderImg: Boolean = false,
    onClick: () -> Unit,
) {
    View {
        attr {
            width(buttonWidth)
            height(44f)
            // A zero or negative margin is skipped rather than applied.
            if (marginRight > 0) marginRight(marginRight)
            borderRadius(12f)
            // Clipping keeps the stretched border image inside the rounded corners.
            overflow(true)
            backgroundColor(bg)
            alignItemsCenter()
            justifyContentCenter()
        }
        event {
            click { onClick() }
        }
        if (hasBorderImg) {
            Image {
                attr {
                    positionAbsolute()
                    left(0f); top(0f); right(0f); bottom(0f)
                    src(ImageUri.commonAssets("account_sheet_button_border_bg.png"))
                    resizeStretch()
                }
            }
        }
        Text {
            attr {
                // The raised z-index keeps the label above the absolutely placed border image.
                zIndex(2)
                text(label)
                fontFamily("PingFang SC")
                fontSize(15f)
                lineHeight(21f)
                if (bold) fontWeight500() else fontWeightNormal()
                color(fg)
            }
        }
    }
}

/**
 * Card with a tag chip, a title and a description stacked above a full-width illustration loaded
 * from common assets.
 */
internal fun ViewContainer<*, *>.AccountStepCard(
    tag: String,
    title: String,
    description: String,
    imageName: String,
    imageHeight: Float,
    marginTop: Float,
    cardWidth: Float,
) {
    View {
        attr {
            width(cardWidth)
            marginTop(marginTop)
            padding(16f)
            borderRadius(12f)
            backgroundColor(Color(255, 255, 255, 0.07f))
            overflow(true)
            flexDirectionColumn()
            alignItemsFlexStart()
        }
        View {
            attr {
                flexDirectionColumn()
                alignItemsFlexStart()
            }
            View {
                attr {
                    flexDirectionRow()
                    alignItemsCenter()
                }
                View {
                    attr {
                        height(20f)
                        padding(left = 4f, right = 4f)
                        borderRadius(4f)
                        backgroundColor(Color(255, 255, 255, 0.07f))
                        justifyContentCenter()
                    }
                    Text {
                        attr {
                            text(tag)
                            fontFamily("PingFang SC")
                            fontSize(12f)
                            lineHeight(18f)
                            fontWeightMedium()
                            color(Color(255, 255, 255, 0.6f))
                        }
                    }
                }
                Text {
                    attr {
                        marginLeft(8f)
                        text(title)
                        fontFamily("PingFang SC")
                        fontSize(15f)
                        lineHeight(22f)
                        fontWeight500()
                        color(Color(255, 255, 255, 0.8f))
                    }
                }
            }
            Text {
                attr {
                    marginTop(4f)
                    text(description)
                    fontFamily("PingFang SC")
                    fontSize(13f)
                    lineHeight(18f)
                    fontWeightNormal()
                    color(Color(255, 255, 255, 0.6f))
                }
            }
        }
        Image {
            attr {
                // Subtracts the 16 of padding on each side so the image spans the card's inner
                // width.
                width(cardWidth - 32f)
                height(imageHeight)
                marginTop(16f)
                borderRadius(4f)
                src(ImageUri.commonAssets(imageName))
                resizeCover()
            }
        }
    }
}
