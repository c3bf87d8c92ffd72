package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.components.asset.AssetHomeHeaderSettingsActionButton
import com.miravik.kuikly.shared.components.asset.AssetHomeHeaderTextActionButton
import com.miravik.kuikly.shared.components.common.InlineExpandableText
import com.miravik.kuikly.shared.model.AssetHomeMode
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.directives.ConditionView
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.directives.velse
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

/**
 * The component draws its own expand action invisibly (collapse text empty, action color alpha 0);
 * the visible label is drawn separately by renderIntroExpandAction.
 */
private fun ViewContainer<*, *>.renderIntroText(context: AssetHomeProfileSectionContext) {
    InlineExpandableText {
        attr {
            zIndex(0)
            width(context.introContentWidth().toFloat())
            minHeight(40f)
            text(context.introText())
            // Two lines at lineHeight 20 gives a 40px collapsed block, which matches minHeight.
            collapsedLines(2)
            expanded(false)
            expandText("展开")
            collapseText("")
            alwaysShowAction(false)
            showEllipsis(false)
            fontSize(13f)
            lineHeight(20f)
            actionSpacing(0f)
            textColor(Color(0x99FFFFFF))
            actionColor(Color(255, 255, 255, 0f))
        }
        event {
            onExpandableChange { expanded ->
                if (expanded) {
                    context.markIntroCanExpand(context.introText())
                }
            }
        }
    }
}

private fun ConditionView.renderIntroExpandAction(context: AssetHomeProfileSectionContext) {
    Text {
        attr {
            text("展开")
            color(Color(0x99FFFFFF))
            fontSize(13f)
            lineHeight(20f)
            lines(1)
            textOverFlowClip()
            positionAbsolute()
            right(0f)
            // With lineHeight 20, top 20 puts the label on the second collapsed line, at its right
            // edge.
            top(20f)
            // The label sits above the intro text (zIndex 0) but below the overlay, so a tap on
            // the label still reaches the overlay.
            zIndex(11)
        }
    }
    // Transparent overlay that expands the intro when tapped
    View {
        attr {
            positionAbsolute()
            left(0f)
            top(0f)
            right(0f)
            bottom(0f)
            zIndex(12)
        }
        event {
            click {
                context.requestExpandIntro()
            }
        }
    }
}

private fun DivView.renderProfileStatsAndActions(context: AssetHomeProfileSectionContext) {
    attr {
        marginTop(16f)
        padding(bottom = 8f)
        flexDirectionRow()
        // Aligns the bottoms of the stat columns and the buttons on the right.
        alignItemsFlexEnd()
        justifyContentSpaceBetween()
    }
    View {
        attr {
            flexDirectionRow()
            flex(1f)
        }
        repeat(3) { index ->
            View {
                attr {
                    // The 32px gap goes only between the three columns, never before the first.
                    if (index > 0) {
                        marginLeft(32f)
                    }
                }
                // A click handler is attached only to stats that can open a follow list; the
                // others ignore taps.
                if (context.canOpenFollowList(index)) {
                    event {
                        click {
                            context.requestOpenFollowList(index)
                        }
                    }
                }
                Text {
                    attr {
                        text(context.formatCount(context.statCountAt(index)))
                        fontSize(15f)
                        lineHeight(22f)
                        fontWeightMedium()
                        color(Color(0xCCFFFFFF))
                    }
                }
                Text {
                    attr {
                        text(context.statLabelAt(index))
                        fontSize(13f)
                        lineHeight(18f)
                        color(Color(0x99FFFFFF))
                    }
                }
            }
        }
    }
    vif({ context.pageMode() == AssetHomeMode.SELF }) {
        View {
            attr {
                flexDirectionRow()
                alignItemsCenter()
            }
            AssetHomeHeaderTextActionButton(
                text = "编辑资料",
                marginRight = 8f,
            ) {
                context.requestOpenEditProfile()
            }
            AssetHomeHeaderSettingsActionButton {
                context.requestOpenSettingsPage()
            }
        }
    }
    velse {
        vif({ context.shouldShowFollowAction() }) {
            // Re-renders when followType changes, so the button switches between the following and
            // follow styles.
            vbind({ context.profile().followType }) {
                if (isCurrentUserFollowing(context.profile().followType)) {
                    AssetHomeHeaderTextActionButton(
                        text = context.followActionText(),
                        onClick = {
                            context.requestOpenFollowAction()
                        },
                    )
                } else {
                    View {
                        attr {
                            followButtonAttr(this)
                        }
                        event {
                            followButtonEvent(
                                context = context,
                                event = this,
                            )
                        }
                        Text {
                            followButtonText(
                                context = context,
                                text = this,
                            )
                        }
                    }
                }
            }
        }
    }
}
