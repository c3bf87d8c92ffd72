/*
 * Bottom action sheet for picking an asset source, drawn over a dimmed full-window mask. The
 * caller drives it through attr lambdas for visibility, options and selected key, and hears back
 * through onSelect(key, label) and onClose. The panel never hides itself: a mask tap or a choice
 * only reports to the caller, which must flip its own visibility state. A row of equal-width
 * buttons, one per option, highlights the option whose key matches selectedKey.
 */
package com.miravik.kuikly.shared.pages.asset

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ComposeView
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.views.ActionSheet
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

class AssetHomeChannelTypePanelView : ComposeView<
    AssetHomeChannelTypePanelViewAttr,
    AssetHomeChannelTypePanelViewEvent,
    >() {
    override fun createEvent(): AssetHomeChannelTypePanelViewEvent = AssetHomeChannelTypePanelViewEvent()

    override fun createAttr(): AssetHomeChannelTypePanelViewAttr = AssetHomeChannelTypePanelViewAttr()

    override fun body(): ViewBuilder {
        // Captured because inside the nested attr and event lambdas `this` refers to the inner
        // views, not this panel.
        val ctx = this
        return {
            ActionSheet {
                attr {
                    // The lambda is called each time this attr block runs, so visibility reflects
                    // the caller's current value.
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
                                // Full-size absolute child with 50% black, dimming everything
                                // behind the sheet.
                                backgroundColor(Color(0x8000_0000))
                            }
                        }
                    }
                    customContentView {
                        AssetHomeChannelTypePanelContent(
                            title = ctx.attr.title,
                            list = ctx.attr.options(),
                            selectedKey = ctx.attr.selectedKey(),
                            onSelect = { option ->
                                ctx.event.onSelect?.invoke(option.key, option.label)
                            },
                        )
                    }
                }
                event {
                    clickBackgroundMask {
                        // Only notifies the caller; closing depends on the caller changing
                        // showActionSheet.
                        ctx.event.onClose?.invoke()
                    }
                }
            }
        }
    }
}

/**
 * Default options; "asset_all" matches the attr's default selectedKey, so that button starts
 * highlighted.
 */
val ASSET_HOME_ASSET_SOURCE_FILTER_OPTIONS = listOf(
    AssetHomeSourceFilterOption("asset_all", "全部"),
    AssetHomeSourceFilterOption("asset_app", "APP"),
    AssetHomeSourceFilterOption("asset_platform", "电脑端"),
)

/**
 * Builds the sheet body at full page width: handle, title, then one button per option in a
 * centered row.
 */
internal fun ViewContainer<*, *>.AssetHomeChannelTypePanelContent(
    title: String,
    list: List<AssetHomeSourceFilterOption>,
    selectedKey: String,
    onSelect: (AssetHomeSourceFilterOption) -> Unit,
) {
    // Read once up front so every nested block uses the same width.
    val pageViewWidth = this.pager.pageData.pageViewWidth
    View {
        attr { width(pageViewWidth) }
        View {
            attr {
                width(pageViewWidth)
                padding(top = 12f, left = 0f, bottom = 42f, right = 0f)
                flexDirectionColumn()
                justifyContentCenter()
                alignItemsCenter()
                borderRadius(12f, 12f, 0f, 0f)
                backgroundColor(Color(0xFF1E1E1EL))
            }
            // Drag handle
            View {
                attr {
                    alignItemsCenter()
                    marginBottom(12f)
                    justifyContentCenter()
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
                    text(title)
                    fontSize(15f)
                    fontWeightMedium()
                    color(Color(255, 255, 255, 0.8f))
                    marginBottom(12f)
                }
            }
            View {
                attr {
                    width(pageViewWidth)
                    flexDirectionRow()
                    alignItemsCenter()
                    justifyContentCenter()
                    padding(top = 0f, left = 16f, bottom = 0f, right = 16f)
                }
                // Every button but the last gets an 8f right gap; with three options lastIndex is
                // 2, so margins are 8, 8, 0. An empty list draws an empty row.
                list.forEachIndexed { index, option ->
                    ChannelTypeOptionButton(
                        label = option.label,
                        selected = option.key == selectedKey,
                        marginRight = if (index < list.lastIndex) {
                            8f
                        } else {
                            0f
                        },
                        onClick = {
                            onSelect(option)
                        },
                    )
                }
            }
        }
    }
}

/**
 * One tappable option cell; selection only changes fill and text alpha.
 */
private fun ViewContainer<*, *>.ChannelTypeOptionButton(
    label: String,
    selected: Boolean,
    marginRight: Float,
    onClick: () -> Unit,
) {
    View {
        attr {
            height(36f)
            overflow(true)
            flexDirectionRow()
            alignItemsCenter()
            justifyContentCenter()
            padding(top = 11f, left = 16f, bottom = 11f, right = 16f)
            borderRadius(6f)

            // A zero margin is skipped rather than set, leaving the last button's default margin.
            if (marginRight > 0f) {
                marginRight(marginRight)
            }

            backgroundColor(
                if (selected) {
                    Color(255, 255, 255, 0.17f)
                } else {
                    Color(255, 255, 255, 0.07f)
                },
            )

            // Each button takes an equal share of the row width.
            flex(1f)
        }
        event {
            click {
                onClick()
            }
        }
        // Absolute overlay filling the button, stacked at zIndex 1, that centers the label.
        View {
            attr {
                positionAbsolute()
                left(0f)
                right(0f)
                top(0f)
                bottom(0f)
                zIndex(1)
                flexDirectionRow()
                alignItemsCenter()
                justifyContentCenter()
                padding(top = 11f, left = 16f, bottom = 11f, right = 16f)
            }
            Text {
                attr {
                    text(label)
                    fontSize(13f)
                    color(
                        if (selected) {
                            Color(255, 255, 255, 0.8f)
                        } else {
                            Color(255, 255, 255, 0.6f)
                        },
                    )
                }
            }
        }
    }
}

/**
 * Adds a new panel as a child and runs init on it to set attrs and events.
 */
fun ViewContainer<*, *>.AssetHomeChannelTypePanel(init: AssetHomeChannelTypePanelView.() -> Unit) {
    addChild(AssetHomeChannelTypePanelView(), init)
}
