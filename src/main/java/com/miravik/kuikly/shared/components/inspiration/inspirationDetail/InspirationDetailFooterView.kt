/*
 * Renders a footer bar over a dark gradient. On the left, a column shows an optional user name and
 * a prompt that is clamped to a set number of lines, with an expand/collapse label beside it. On
 * the right sits a fixed-width white primary button. All content comes from attr, and taps only go
 * out through the nullable handlers in event. The view never writes isExpanded itself, so whoever
 * owns the footer must set it for the prompt's clamp to change.
 */
package com.miravik.kuikly.shared.components.inspiration.inspirationDetail

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.ComposeView
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.Text

/**
 * 灵感详情页底部悬浮栏。
 */
internal class InspirationDetailFooterView :
    ComposeView<InspirationDetailFooterViewAttr, InspirationDetailFooterViewEvent>() {
    /**
     * Provides the event object whose handler fields the click callbacks below read.
     */
    override fun createEvent(): InspirationDetailFooterViewEvent = InspirationDetailFooterViewEvent()

    override fun createAttr(): InspirationDetailFooterViewAttr = InspirationDetailFooterViewAttr()

    override fun body(): ViewBuilder {
        // Keeps a reference to the component, because inside the nested builder lambdas the
        // receiver is the child view, not this component.
        val ctx = this
        return {
            View {
                attr {
                    flexDirectionRow()
                    // Aligns children to the end of the cross axis, so the button stays level with
                    // the bottom of the text column as the prompt grows when expanded.
                    alignItemsFlexEnd()
                    justifyContentCenter()
                    padding(top = 40f, left = 16f, bottom = 40f, right = 16f)
                    // The gradient goes from fully transparent at the top to 40% opacity at the
                    // bottom, so the footer fades into whatever is behind it.
                    backgroundLinearGradient(
                        Direction.TO_BOTTOM,
                        ColorStop(Color(30, 30, 30, 0f), 0f),
                        ColorStop(Color(30, 30, 30, 0.4f), 1f),
                    )
                }

                View {
                    attr {
                        // flex(1f) gives the column all the width left over after the 108-wide
                        // button and this 16 right margin.
                        flex(1f)
                        flexDirectionColumn()
                        justifyContentCenter()
                        alignItemsFlexStart()
                        marginRight(16f)
                    }

                    // A blank or whitespace-only name removes the whole name line, including its 8
                    // bottom margin.
                    if (!ctx.attr.userName.isBlank()) {
                        Text {
                            attr {
                                text(ctx.attr.userName)
                                fontSize(15f)
                                fontWeightMedium()
                                color(Color.WHITE)
                                lineHeight(21.75f)
                                marginBottom(8f)
                            }
                        }
                    }

                    View {
                        attr {
                            flexDirectionRow()
                            alignItemsCenter()
                        }

                        Text {
                            attr {
                                flex(1f)
                                text(ctx.attr.promptText)
                                fontSize(15f)
                                color(Color.WHITE)
                                lineHeight(24f)
                                // When expanded this passes 0 in place of the collapsed cap, which
                                // defaults to 2.
                                lines(if (ctx.attr.isExpanded) 0 else ctx.attr.collapsedLines)
                            }
                        }

                        // The toggle label depends only on this flag, not on whether the prompt
                        // actually overflows collapsedLines.
                        if (ctx.attr.showExpandAction) {
                            Text {
                                attr {
                                    text(if (ctx.attr.isExpanded) ctx.attr.collapseText else ctx.attr.expandText)
                                    fontSize(15f)
                                    color(Color(255, 255, 255, 0.6f))
                                    lineHeight(24f)
                                    marginLeft(8f)
                                }
                                event {
                                    click {
                                        // Sends the requested state, so a tap while collapsed
                                        // passes true; with no registered handler the tap does
                                        // nothing.
                                        ctx.event.onExpandToggleHandler?.invoke(!ctx.attr.isExpanded)
                                    }
                                }
                            }
                        }
                    }
                }

                // This wrapper fixes the button column at 108 wide and adds 2 of vertical padding
                // around the button.
                View {
                    attr {
                        width(108f)
                        paddingTop(2f)
                        paddingBottom(2f)
                        alignItemsCenter()
                        justifyContentCenter()
                    }

                    View {
                        attr {
                            width(108f)
                            padding(top = 11f, left = 16f, bottom = 11f, right = 16f)
                            borderRadius(12f)
                            backgroundColor(Color.WHITE)
                            alignItemsCenter()
                            justifyContentCenter()
                        }
                        event {
                            click {
                                // A null handler makes the button tap a no-op.
                                ctx.event.onPrimaryClickHandler?.invoke()
                            }
                        }

                        Text {
                            attr {
                                text(ctx.attr.primaryButtonText)
                                fontSize(15f)
                                fontWeightMedium()
                                color(Color(0xFF111111))
                                lineHeight(21.75f)
                            }
                        }
                    }
                }
            }
        }
    }
}
