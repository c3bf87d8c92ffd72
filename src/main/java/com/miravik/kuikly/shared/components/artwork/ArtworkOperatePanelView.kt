package com.miravik.kuikly.shared.components.artwork

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ComposeView
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.views.ActionSheet
import com.tencent.kuikly.core.views.View

class ArtworkOperatePanelView : ComposeView<ArtworkOperatePanelViewAttr, ArtworkOperatePanelViewEvent>() {
    override fun createEvent(): ArtworkOperatePanelViewEvent = ArtworkOperatePanelViewEvent()

    override fun createAttr(): ArtworkOperatePanelViewAttr = ArtworkOperatePanelViewAttr()

    override fun body(): ViewBuilder {
        val ctx = this
        return {
            ActionSheet {
                attr {
                    // The attr holds a lambda, and visibility is whatever it returns when this
                    // attr block runs.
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
                                // Full-cover mask in half-transparent black.
                                backgroundColor(Color(0x80000000))
                            }
                        }
                    }
                    customContentView {
                        // Delete and edit are only forwarded; the panel does not hide itself after
                        // either one.
                        ArtworkOperatePanelContent(
                            title = ctx.attr.title,
                            onDelete = {
                                ctx.event.onDeleteClick?.invoke()
                            },
                            onEdit = {
                                ctx.event.onEditClick?.invoke()
                            }
                        )
                    }
                }
                event {
                    // A mask tap only reports onClose; hiding still depends on showActionSheet.
                    clickBackgroundMask {
                        ctx.event.onClose?.invoke()
                    }
                }
            }
        }
    }
}
