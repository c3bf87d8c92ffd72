package com.miravik.kuikly.shared.pages.asset

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.ImageUri
import com.tencent.kuikly.core.base.event.layoutFrameDidChange
import com.tencent.kuikly.core.directives.ConditionView
import com.tencent.kuikly.core.directives.velse
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.views.Mask
import com.tencent.kuikly.core.views.TextAttr
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.Text
import kotlin.ranges.coerceAtLeast

internal fun TextAttr.applyProfileIdText(context: AssetHomeProfileSectionContext) {
    val userId = context.profile().userId
    text(if (userId.isBlank()) "ID: --" else "ID: " + userId)
    fontSize(12f)
    lineHeight(18f)
    color(Color(255, 255, 255, 0.5f))
    lines(1)
}

internal fun ConditionView.renderCopyIcon() {
    View {
        attr {
            width(14f)
            height(14f)
            marginLeft(4f)
            alignItemsCenter()
            justifyContentCenter()
        }
        Image {
            attr {
                width(10.5f)
                height(10.5f)
                src(ImageUri.commonAssets("asset_home_copy_icon.png"))
            }
        }
    }
}

internal fun ViewContainer<*, *>.renderIntroSection(context: AssetHomeProfileSectionContext) {
    View {
        attr {
            marginTop(16f)
            width(context.introContentWidth())
            minHeight(40f)
            positionRelative()
        }

        // Invisible full-length copy, used only to measure the expanded height
        Text {
            attr {
                positionAbsolute()
                left(0f); top(0f)
                width(context.introContentWidth())
                text(context.introText())
                fontSize(13f)
                lineHeight(20f)
                // Alpha 0 keeps this copy laid out and measurable but unseen.
                color(Color(255, 255, 255, 0f))
                // Keeps the hidden measuring copy from taking taps.
                touchEnable(false)
            }
            event {
                layoutFrameDidChange { measuredFrame ->
                    context.updateExpandedIntroHeight(measuredFrame.height)
                }
            }
        }

        // Invisible two-line copy that reports when the intro overflows
        Text {
            attr {
                positionAbsolute()
                left(0f); top(0f)
                width(context.introContentWidth())
                // Two lines at lineHeight 20. The overflow callback fires only when the text needs
                // more than this.
                height(40f)
                text(context.introText())
                fontSize(13f)
                lineHeight(20f)
                color(Color(255, 255, 255, 0f))
                lines(2)
                lineBreakMargin(1f)
                textOverFlowClip()
            }
            event {
                onLineBreakMargin {
                    // Passes the current text, so the flag is tied to the text that was measured.
                    context.markIntroCanExpand(context.introText())
                }
            }
        }

        vif({ context.introExpanded() }) {
            Text {
                attr {
                    width(context.introContentWidth())
                    text(context.introText())
                    fontSize(13f)
                    lineHeight(20f)
                    color(Color(0x99FFFFFFL))
                }
            }
            Text {
                attr {
                    text("收起")
                    color(Color(0x99FFFFFFL))
                    fontSize(13f)
                    lineHeight(20f)
                    lines(1)
                    textOverFlowClip()
                    positionAbsolute()
                    right(0f)
                    bottom(0f)
                    zIndex(11)
                }
            }
            View {
                attr {
                    positionAbsolute()
                    left(0f); top(0f)
                    right(0f); bottom(0f)
                    // Sits above the label at zIndex 11 and fills the block, so a tap anywhere on
                    // the expanded intro collapses it.
                    zIndex(12)
                }
                event {
                    click { context.requestCollapseIntro() }
                }
            }
        }
        velse {
            Mask({ renderExpandMaskContent(context) }, { renderCollapsedIntroText(context) })
        }

        // The trigger appears only while collapsed and after overflow was reported.
        vif({ !context.introExpanded() && context.introCanExpand() }) {
            renderExpandTrigger(context)
        }
    }
}

private fun ViewContainer<*, *>.renderExpandMaskContent(context: AssetHomeProfileSectionContext) {
    // In this mask, white areas let the collapsed text show. The first 20-high row matches one
    // line at lineHeight 20 and is fully visible.
    View {
        attr {
            positionAbsolute()
            left(0f); top(0f)
            width(context.introContentWidth())
            height(20f)
            backgroundColor(Color.WHITE)
        }
    }
    View {
        attr {
            positionAbsolute()
            left(0f); top(20f)
            // Leaves room on the second line for the 106-wide fade strip, e.g. a width of 300
            // gives 194. It is clamped so a width under 106 gives 0, never a negative width.
            width((context.introContentWidth() - 106f).coerceAtLeast(0f))
            height(20f)
            backgroundColor(Color.WHITE)
        }
    }

    // Fade over the last 106 of the second line: opaque at its left edge, fully transparent from
    // 0.658 of the way across, so roughly the last 36 hide the text where the expand trigger sits.
    View {
        attr {
            positionAbsolute()
            right(0f)
            top(20f)
            width(106f)
            height(20f)
            backgroundLinearGradient(
                Direction.TO_RIGHT,
                ColorStop(Color.WHITE, 0f),
                ColorStop(Color(255, 255, 255, 0f), 0.658f),
                ColorStop(Color(255, 255, 255, 0f), 1f),
            )
        }
    }
}
