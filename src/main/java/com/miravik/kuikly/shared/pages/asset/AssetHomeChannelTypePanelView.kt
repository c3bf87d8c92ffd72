package com.miravik.kuikly.shared.pages.asset

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ComposeView
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.views.ActionSheet
import com.tencent.kuikly.core.views.View

class AssetHomeChannelTypePanelView : ComposeView<
    AssetHomeChannelTypePanelViewAttr,
    AssetHomeChannelTypePanelViewEvent,
    >() {
    override fun createEvent(): AssetHomeChannelTypePanelViewEvent = AssetHomeChannelTypePanelViewEvent()

    override fun createAttr(): AssetHomeChannelTypePanelViewAttr = AssetHomeChannelTypePanelViewAttr()

    override fun body(): ViewBuilder {
        // Captured because nested DSL blocks rebind this, and they still need attr and event.
        val ctx = this
        return {
            ActionSheet {
                attr {
                    // Read through the attr lambda, so the host decides visibility.
                    showActionSheet(ctx.attr.showActionSheet())
                    inWindow(true)
                    customBackgroundView {
                        View {
                            attr {
                                // Absolute with zero insets, so the mask spans the full area.
                                positionAbsolute()
                                top(0f)
                                left(0f)
                                right(0f)
                                bottom(0f)
                                // Alpha 0x80 gives roughly half-transparent black.
                                backgroundColor(Color(0x8000_0000))
                            }
                        }
                    }
                    customContentView {
                        // Selection forwards the option's key and label, and does nothing if no
                        // onSelect handler is set.
                        AssetHomeChannelTypePanelContent(
                            this,
                            title = ctx.attr.title,
                            options = ctx.attr.options(),
                            selectedKey = ctx.attr.selectedKey(),
                            onSelect = { option ->
                                ctx.event.onSelect?.invoke(option.key, option.label)
                            },
                        )
                    }
                }
                event {
                    // Only reports onClose; the sheet hides once the host returns false from
                    // showActionSheet.
                    clickBackgroundMask {
                        ctx.event.onClose?.invoke()
                    }
                }
            }
        }
    }
}
