/*
 * Wraps an in-window ActionSheet in a reusable component. Its visibility comes from the attr's
 * showActionSheet lambda. Its backdrop is a full-cover tinted view, and its content is drawn by
 * renderCardSheetContent from the attr's prompt, card rows and widths. A tap on the background
 * mask calls the onClose handler registered on the event, if there is one.
 */
package com.miravik.kuikly.shared.components.material

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ComposeView
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.views.ActionSheet
import com.tencent.kuikly.core.views.View

class MaterialCardSheetView : ComposeView<MaterialCardSheetViewAttr, MaterialCardSheetViewEvent>() {

    override fun createEvent(): MaterialCardSheetViewEvent = MaterialCardSheetViewEvent()
    override fun createAttr(): MaterialCardSheetViewAttr = MaterialCardSheetViewAttr()

    override fun body(): ViewBuilder {
        // Captured because inside the nested attr and event blocks, attr and event resolve to the
        // ActionSheet's own receivers rather than this component's.
        val ctx = this
        return {
            ActionSheet {
                attr {
                    // The lambda is invoked here, so the sheet gets whatever it returns when this
                    // block runs.
                    showActionSheet(ctx.attr.showActionSheet())
                    inWindow(true)
                    customBackgroundView {
                        View {
                            attr {
                                // Pinned at zero to all four edges so the tint stretches over the
                                // whole container.
                                positionAbsolute()
                                top(0f)
                                left(0f)
                                right(0f)
                                bottom(0f)
                                backgroundColor(Color(0x80000000))
                            }
                        }
                    }
                    customContentView {
                        renderCardSheetContent(
                            promptText = ctx.attr.promptText,
                            cardRows = ctx.attr.cardRows,
                            pageVWidth = ctx.attr.pageVWidth,
                            cardWidth = ctx.attr.cardWidth,
                        )
                    }
                }
                event {
                    clickBackgroundMask {
                        // With no handler registered, the safe call makes a background tap do
                        // nothing.
                        ctx.event.onClose?.invoke()
                    }
                }
            }
        }
    }
}

/**
 * Adds a new sheet as a child and runs init on it, where callers set attr and event.
 */
fun ViewContainer<*, *>.MaterialCardSheet(init: MaterialCardSheetView.() -> Unit) {
    addChild(MaterialCardSheetView(), init)
}
