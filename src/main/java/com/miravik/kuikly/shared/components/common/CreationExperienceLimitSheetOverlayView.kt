/*
 * Draws a full-page modal: a dimmed backdrop plus a bottom sheet holding an image, a title, a
 * two-line message and two side-by-side buttons. Each dismiss path, whether a backdrop tap, the
 * left button or the right button, goes through requestDismiss. That call sets the observable
 * closing flag, and this one flag drives both the backdrop fade and the sheet slide. After the
 * close animation has had time to run, the stored DismissAction decides whether event.onDismiss or
 * event.onGuide is invoked, so the host hears of the choice only once the sheet has left.
 */
package com.miravik.kuikly.shared.components.common

import com.tencent.kuikly.core.base.Animation
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ComposeView
import com.tencent.kuikly.core.base.Translate
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.attr.ImageUri
import com.tencent.kuikly.core.reactive.ObservableThreadSafetyMode
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.timer.setTimeout
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

internal class CreationExperienceLimitSheetOverlayView :
    ComposeView<CreationExperienceLimitSheetOverlayAttr, CreationExperienceLimitSheetOverlayEvent>() {
    /**
     * Observable, so changing it re-applies the attrs bound to it. It is only ever set to true, so
     * each instance plays its close animation and fires a callback at most once.
     */
    private var closing by observable(ObservableThreadSafetyMode.NONE, false)
    /**
     * Remembers which button started the close until the delayed callback reads it.
     */
    private var dismissAction = DismissAction.DISMISS

    override fun createAttr(): CreationExperienceLimitSheetOverlayAttr = CreationExperienceLimitSheetOverlayAttr()

    override fun createEvent(): CreationExperienceLimitSheetOverlayEvent = CreationExperienceLimitSheetOverlayEvent()

    override fun body(): ViewBuilder {
        val pageWidth = pagerData.pageViewWidth
        val pageHeight = pagerData.pageViewHeight
        val contentPadding = 16f
        // The two buttons share the width left after 16 of padding on each side and an 8 gap. On a
        // 375-wide page that is (375 - 32 - 8) / 2 = 167.5 each.
        val buttonWidth = (pageWidth - contentPadding * 2f - 8f) / 2f
        return {
            attr {
                positionAbsolute()
                left(0f)
                top(0f)
                width(pageWidth)
                height(pageHeight)
                // Keeps the overlay above its sibling views in the host container.
                zIndex(1000)
            }
            View {
                attr {
                    absolutePositionAllZero()
                    backgroundColor(Color(0, 0, 0, 0.5f))
                    opacity(if (closing) 0f else 1f)
                    animate(Animation.easeInOut(0.22f), closing)
                    // Swallows touch-down so taps on the dimmed area do not reach the page
                    // beneath; a tap here dismisses instead.
                    consumeTouchDown(true)
                }
                event {
                    click { requestDismiss(DismissAction.DISMISS) }
                }
            }
            View {
                attr {
                    positionAbsolute()
                    left(0f)
                    right(0f)
                    bottom(0f)
                    width(pageWidth)
                    height(322f)
                    borderRadius(12f, 12f, 0f, 0f)
                    backgroundColor(Color(0xFF1E1E1E))
                    overflow(true)
                    // Closing applies a y-translate of 1, so the sheet slides downward while the
                    // backdrop fades, both on the same 0.22s ease.
                    transform(Translate(0f, if (closing) 1f else 0f))
                    animate(Animation.easeInOut(0.22f), closing)
                }
                Image {
                    attr {
                        positionAbsolute()
                        top(12f)
                        // Centres the 80-wide image: (375 - 80) / 2 = 147.5 on a 375-wide page.
                        left((pageWidth - 80f) / 2f)
                        size(80f, 80f)
                        src(ImageUri.commonAssets("asset_home_empty.png"))
                        resizeContain()
                    }
                }
                Text {
                    attr {
                        positionAbsolute()
                        top(108f)
                        left(contentPadding)
                        width(pageWidth - contentPadding * 2f)
                        height(28f)
                        text("体验次数已用完")
                        fontFamily("HYYaKuHei")
                        fontSize(20f)
                        lineHeight(28f)
                        color(Color.WHITE)
                        textAlignCenter()
                    }
                }
                Text {
                    attr {
                        positionAbsolute()
                        top(152f)
                        left(contentPadding)
                        width(pageWidth - contentPadding * 2f)
                        height(44f)
                        text("当前生成功能仅对广告主开放：）\n请前往电脑端，将手机号绑定至腾讯营销账户")
                        fontFamily("PingFang SC")
                        fontSize(15f)
                        lineHeight(21.75f)
                        fontWeightNormal()
                        color(Color(255, 255, 255, 0.6f))
                        textAlignCenter()
                    }
                }
                ExperienceLimitButton(
                    label = "稍后再说",
                    startX = contentPadding,
                    startY = 236f,
                    buttonWidth = buttonWidth,
                    textColor = Color(255, 255, 255, 0.8f),
                    backgroundColor = Color(255, 255, 255, 0.12f),
                    showBorder = true,
                    bold = false
                ) {
                    requestDismiss(DismissAction.DISMISS)
                }
                ExperienceLimitButton(
                    label = "操作指引",
                    startX = contentPadding + buttonWidth + 8f,
                    startY = 236f,
                    buttonWidth = buttonWidth,
                    textColor = Color(0xFF111111),
                    backgroundColor = Color.WHITE
                ) {
                    requestDismiss(DismissAction.GUIDE)
                }
            }
        }
    }

    private fun requestDismiss(action: DismissAction) {
        // Ignores further taps once closing, so a second tap during the animation can neither
        // overwrite dismissAction nor schedule another callback.
        if (closing) {
            return
        }
        dismissAction = action
        closing = true
        // Fire the callback once the 0.22s close animation has finished
        setTimeout(pagerId, 220) {
            when (dismissAction) {
                DismissAction.DISMISS -> event.onDismiss?.invoke()
                DismissAction.GUIDE -> event.onGuide?.invoke()
            }
        }
    }

    private enum class DismissAction {
        DISMISS,
        GUIDE
    }
}
