/*
 * Draws a drawer pinned to the bottom edge that shows a creative description and a "make similar"
 * button, in either a collapsed gradient overlay or an expanded opaque panel. The observable
 * isExpanded flag picks between the vif and velse branches in body(). expand() and collapse() flip
 * that flag and then report the new state through event.onExpandChange. Both states read visible,
 * description, referImageUrl, taskSubType and uiOpacity from the attr, and both buttons forward
 * taps to event.onCreateSimilar without changing the drawer state.
 */
package com.miravik.kuikly.shared.components.inspiration.inspirationDetail

import com.miravik.kuikly.shared.components.common.ReferencePreviewImage
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.ComposeView
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.directives.velse
import com.tencent.kuikly.core.reactive.ObservableThreadSafetyMode
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

/**
 * Holds no data of its own beyond the expand flag; content comes from
 * InspirationInfoDrawerViewAttr and outgoing notifications go through
 * InspirationInfoDrawerViewEvent, both built by the factory methods below.
 */
class InspirationInfoDrawerView : ComposeView<InspirationInfoDrawerViewAttr, InspirationInfoDrawerViewEvent>() {

    /**
     * Starts collapsed. Because it is observable, reading it inside the vif lambda in body() ties
     * that branch to this value, so each assignment in expand() or collapse() swaps the rendered
     * state without rebuilding the whole view.
     */
    private var isExpanded: Boolean by observable(ObservableThreadSafetyMode.NONE, false)

    /**
     * The event holder's callbacks are invoked with ?.invoke throughout, so a host that never
     * assigns them gets taps that change only local state.
     */
    override fun createEvent(): InspirationInfoDrawerViewEvent {
        return InspirationInfoDrawerViewEvent()
    }

    override fun createAttr(): InspirationInfoDrawerViewAttr {
        return InspirationInfoDrawerViewAttr()
    }

    /**
     * Reached only from a tap on the collapsed summary area. It sets the flag before notifying, so
     * a host reading the drawer during onExpandChange already sees the new state. The callback
     * fires on every call, even if the drawer was already expanded.
     */
    internal fun expand() {
        isExpanded = true
        event.onExpandChange?.invoke(true)
    }

    /**
     * Reached only from the handle in the expanded panel. It mirrors expand(): the flag changes
     * first, then onExpandChange(false) is sent.
     */
    internal fun collapse() {
        isExpanded = false
        event.onExpandChange?.invoke(false)
    }

    override fun body(): ViewBuilder {
        // Inside the builder lambdas, this is bound to each child view's receiver, so the drawer's
        // attr, event and isExpanded must be reached through this captured reference.
        val ctx = this
        return {
            // Stays in the tree whatever attr.visible is, keeping at least 100 of height along the
            // bottom edge. Both state panels are absolutely positioned inside it.
            View {
                attr {
                    positionAbsolute()
                    left(0f)
                    right(0f)
                    bottom(0f)
                    minHeight(100f)
                }
                // When visible is false neither branch renders, but isExpanded keeps its value.
                // Showing the drawer again therefore restores whichever state it was last in.
                vif({ ctx.attr.visible }) {
                    vif({ ctx.isExpanded }) {
                        // 展开态：圆角不透明面板
                        View {
                            attr {
                                positionAbsolute()
                                left(0f)
                                right(0f)
                                bottom(0f)
                                zIndex(9)
                                padding(16f, 16f, 42f, 16f)
                                borderRadius(12f, 12f, 0f, 0f)
                                backgroundColor(Color(0xFF1E1E1E))
                                flexDirectionColumn()
                                // Applied to the whole panel, so the handle, title, text and
                                // button all fade together with the host-supplied uiOpacity.
                                opacity(ctx.attr.uiOpacity)
                            }
                            // 手柄：点击收起
                            View {
                                attr {
                                    flexDirectionRow()
                                    alignItemsCenter()
                                    justifyContentCenter()
                                    paddingTop(8f)
                                    paddingBottom(8f)
                                }
                                event {
                                    // The whole handle row is the tap target, not just the small
                                    // bar drawn inside it.
                                    click {
                                        println("[InspirationInfoDrawer] 点击手柄收起")
                                        ctx.collapse()
                                    }
                                }
                                View {
                                    attr {
                                        width(40f)
                                        height(5f)
                                        borderRadius(2.5f)
                                        backgroundColor(Color(0xFF353535))
                                    }
                                }
                            }

                            // 标题行：标题 + 生成类型图标
                            View {
                                attr {
                                    flexDirectionRow()
                                    justifyContentSpaceBetween()
                                    alignItemsCenter()
                                    marginBottom(16f)
                                }
                                Text {
                                    attr {
                                        text("创意描述")
                                        fontSize(16f)
                                        fontWeightBold()
                                        color(Color.WHITE)
                                    }
                                }
                                View {
                                    attr {
                                        flexDirectionRow()
                                        alignItemsCenter()
                                    }
                                    // This is the same showReferImage check as in the collapsed
                                    // branch, so the thumbnail appears in both states or in
                                    // neither. It is 16 square here and 48 square when collapsed.
                                    vif({ showReferImage(ctx.attr.taskSubType, ctx.attr.referImageUrl) }) {
                                        ReferencePreviewImage {
                                            attr {
                                                src(ctx.attr.referImageUrl)
                                                width(16f)
                                                height(16f)
                                                borderRadius(3f)
                                                marginRight(6f)
                                            }
                                        }
                                    }
                                    Text {
                                        attr {
                                            // takeIf turns an empty or whitespace-only subtype
                                            // into null before getGenTypeLabel sees it. For
                                            // example, "  " is passed as null, while a non-blank
                                            // value is passed unchanged.
                                            text(getGenTypeLabel(ctx.attr.taskSubType.takeIf { it.isNotBlank() }))
                                            fontSize(15f)
                                            color(Color(0xFFA5A5A5))
                                        }
                                    }
                                }
                            }

                            // 描述文本（可滚动，自适应高度）
                            Scroller {
                                // With flex 1 the scroller grows with the description, bounded
                                // between 48 and 156. At lineHeight 24 that is 2 lines minimum and
                                // 6.5 lines maximum. Longer text scrolls inside the panel with the
                                // indicator hidden.
                                attr {
                                    flex(1f)
                                    minHeight(48f)
                                    maxHeight(156f)
                                    showScrollerIndicator(false)
                                }
                                Text {
                                    attr {
                                        text(ctx.attr.description)
                                        fontSize(15f)
                                        lineHeight(24f)
                                        color(Color(0xFFD2D2D2))
                                    }
                                }
                            }
                            // 展开态按钮（单独一行）
                            View {
                                attr {
                                    paddingTop(16f)
                                    flexDirectionRow()
                                    justifyContentFlexEnd()
                                }
                                View {
                                    attr {
                                        width(115f)
                                        height(48f)
                                        borderRadius(12f)
                                        backgroundColor(Color.WHITE)
                                        alignItemsCenter()
                                        justifyContentCenter()
                                    }
                                    event {
                                        // This tap leaves isExpanded untouched, so the panel stays
                                        // open while the host reacts to onCreateSimilar.
                                        click {
                                            println("[InspirationInfoDrawer] 点击做同款(展开态)")
                                            ctx.event.onCreateSimilar?.invoke()
                                        }
                                    }
                                    Text {
                                        attr {
                                            text("做同款")
                                            fontSize(16f)
                                            fontWeightBold()
                                            color(Color(0xFF111111))
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Collapsed state, rendered whenever isExpanded is false, including first
                    // display.
                    velse {
                        // 收敛态：透明 → 不透明渐变覆盖整个区域
                        // 简介文字区域整体可点击，点击向上展开
                        View {
                            attr {
                                positionAbsolute()
                                left(0f)
                                right(0f)
                                bottom(0f)
                                zIndex(9)
                                padding(16f, 16f, 42f, 16f)
                                // Runs from fully transparent black at the top to fully opaque
                                // black at the bottom. Content behind the drawer shows through the
                                // upper part while the bottom-aligned text and button stay
                                // readable.
                                backgroundLinearGradient(
                                    Direction.TO_BOTTOM,
                                    ColorStop(Color(0x00, 0x00, 0x00, 0f), 0f),
                                    ColorStop(Color(0x00, 0x00, 0x00, 1f), 1f)
                                )
                                flexDirectionRow()
                                alignItemsFlexEnd()  // 底部对齐，操作按钮贴底部
                                justifyContentCenter()
                                opacity(ctx.attr.uiOpacity)
                            }
                            // 参考图 + 简介区（整体可点击展开）
                            View {
                                attr {
                                    flex(1f)
                                    flexDirectionRow()
                                    alignItemsFlexStart()  // 顶部对齐
                                    marginRight(12f)
                                }
                                // 点击展开
                                event {
                                    click {
                                        println("[InspirationInfoDrawer] 点击左侧区域展开")
                                        ctx.expand()
                                    }
                                }
                                // 参考图
                                vif({ showReferImage(ctx.attr.taskSubType, ctx.attr.referImageUrl) }) {
                                    ReferencePreviewImage {
                                        attr {
                                            src(ctx.attr.referImageUrl)
                                            width(48f)
                                            height(48f)
                                            borderRadius(8f)
                                            marginRight(12f)
                                        }
                                    }
                                }
                                // 简介文字：限制 2 行，尾部显示 "展开"
                                View {
                                    attr {
                                        flex(1f)
                                        flexDirectionRow()
                                        alignItemsCenter()
                                        minHeight(48f)
                                    }
                                    // When the description is blank, neither the text nor the
                                    // expand hint is drawn. The 48-high row still remains, and so
                                    // does the tap to expand on its parent.
                                    vif({ ctx.attr.description.isNotBlank() }) {
                                        Text {
                                            attr {
                                                flex(1f)
                                                text(ctx.attr.description)
                                                fontSize(15f)
                                                lineHeight(24f)
                                                color(Color.WHITE)
                                                // Two lines at lineHeight 24 give 48, which matches
                                                // the row's minHeight and the 48 reference thumbnail
                                                // so the summary row keeps one height. Longer
                                                // descriptions are cut here and shown in full only
                                                // after expanding.
                                                lines(2)
                                            }
                                        }
                                        // Placed outside the clipped text with its own margin, so
                                        // the hint stays visible however long the description is.
                                        Text {
                                            attr {
                                                text(" 展开")
                                                fontSize(15f)
                                                color(Color(255, 255, 255, 0.6f))
                                                lineHeight(24f)
                                                marginLeft(4f)
                                            }
                                        }
                                    }
                                }
                            }

                            // 做同款按钮
                            View {
                                // The button is a sibling of the tap-to-expand area, not a child
                                // of it. Tapping it sends onCreateSimilar without expanding the
                                // drawer.
                                attr {
                                    width(115f)
                                    height(48f)
                                    alignItemsCenter()
                                    justifyContentCenter()
                                }
                                View {
                                    attr {
                                        width(115f)
                                        height(48f)
                                        borderRadius(12f)
                                        backgroundColor(Color.WHITE)
                                        alignItemsCenter()
                                        justifyContentCenter()
                                    }
                                    event {
                                        click {
                                            // This is the same callback as the expanded-state
                                            // button, so the host cannot tell the two apart except
                                            // through onExpandChange state it tracked itself.
                                            println("[InspirationInfoDrawer] 点击做同款(收起态)")
                                            ctx.event.onCreateSimilar?.invoke()
                                        }
                                    }
                                    Text {
                                        attr {
                                            text("做同款")
                                            fontSize(16f)
                                            fontWeightBold()
                                            color(Color(0xFF111111))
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
