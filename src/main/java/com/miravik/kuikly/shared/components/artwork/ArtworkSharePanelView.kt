package com.miravik.kuikly.shared.components.artwork

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ComposeView
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.views.ActionSheet
import com.tencent.kuikly.core.views.View

/**
 * Kuikly Module 层原生 ActionSheet 实现
 *
 * 基于 Kuikly 的 ActionSheet，可以真正覆盖在原生 UI 层之上。
 */
internal class ArtworkSharePanelView : ComposeView<ArtworkSharePanelViewAttr, ArtworkSharePanelViewEvent>() {

    override fun createEvent(): ArtworkSharePanelViewEvent = ArtworkSharePanelViewEvent()

    override fun createAttr(): ArtworkSharePanelViewAttr = ArtworkSharePanelViewAttr()

    override fun body(): ViewBuilder {
        // Keep a reference to the panel, because inside the builder blocks `this` points at the
        // inner views.
        val ctx = this
        return {
            ActionSheet {
                attr {
                    // Read through a lambda inside attr, so the sheet's visibility follows
                    // whatever state the caller's lambda reads.
                    showActionSheet(ctx.attr.showActionSheet())
                    inWindow(true)
                    customBackgroundView {
                        View {
                            attr {
                                positionAbsolute()
                                top(0f)
                                left(0f)
                                right(0f)
                                bottom(0f)
                                // A full-bleed, half-transparent black mask behind the sheet
                                // content.
                                backgroundColor(Color(0x80000000))
                            }
                        }
                    }
                    customContentView {
                        // Each share action logs first, then calls its handler only if one was
                        // registered.
                        ArtworkSharePanelContent(
                            title = ctx.attr.title,
                            onShareWechat = {
                                println("[ArtworkSharePanel] 分享到微信")
                                ctx.event.onShareWechat?.invoke()
                            },
                            onShareMoment = {
                                println("[ArtworkSharePanel] 分享到朋友圈")
                                ctx.event.onShareMoment?.invoke()
                            },
                            onCopyLink = {
                                println("[ArtworkSharePanel] 复制链接")
                                ctx.event.onCopyLink?.invoke()
                            }
                        )
                    }
                }
                event {
                    // Tapping the mask only reports onClose. The sheet stays visible until the
                    // owner makes showActionSheet return false.
                    clickBackgroundMask {
                        println("[ArtworkSharePanel] 点击蒙层关闭")
                        ctx.event.onClose?.invoke()
                    }
                }
            }
        }
    }
}
