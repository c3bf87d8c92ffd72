/*
 * Draws a skill toolbar strip that exists only while the view model's currentTaskType equals 48.
 * Two corner images sit over a row made of a glyph, a label and two chips built by
 * SkillToolbarButton. Each chip forwards its tap to a method on the GenerationPage passed in.
 */
package com.miravik.kuikly.shared.pages.creation

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

internal fun ViewContainer<*, *>.renderTipsSection(ctx: GenerationPage) {
    // vif re-checks this condition on state changes, so the whole strip is added or removed as
    // currentTaskType changes.
    vif({ ctx.vm.currentTaskType == 48 }) {
        View {
            attr {
                marginTop(12f)
                marginBottom(0f)
                // The width is 32 less than the page width, so a 375-wide page gives a 343-wide
                // strip.
                width(ctx.pager.pageData.pageViewWidth - 32f)
                height(50f)
                borderRadius(16f)
                backgroundColor(Color(0x12FFFFFFL))
                overflow(true)
                flexDirectionRow()
                alignItemsCenter()
                // Nine points of vertical padding inside the 50-point height leave 32 points, the
                // height of each chip.
                padding(9f, 16f, 9f, 16f)
            }
            Image {
                attr {
                    // Absolute positioning keeps both 50 by 50 corner images out of the flex row,
                    // so they overlay the strip without pushing the other items.
                    positionAbsolute()
                    left(0f); top(0f); width(50f); height(50f)
                    src(generationAsset("skill_toolbar_border_left.png"))
                    resizeStretch()
                }
            }
            Image {
                attr {
                    positionAbsolute()
                    right(0f); bottom(0f); width(50f); height(50f)
                    src(generationAsset("skill_toolbar_border_right.png"))
                    resizeStretch()
                }
            }
            Text {
                attr {
                    text("\ud83d\udd25")
                    fontSize(13f)
                    lineHeight(18f)
                    fontWeight400()
                    color(Color(0x99FFFFFFL))
                    lines(1)
                }
            }
            Text {
                attr {
                    marginLeft(2f)
                    text("技能")
                    fontSize(13f)
                    lineHeight(18f)
                    fontWeight400()
                    color(Color(0x99FFFFFFL))
                    lines(1)
                }
            }
            // Empty fixed-width views act as gaps: 12 points before the first chip and 8 between
            // the two.
            View {
                attr {
                    width(12f)
                }
            }
            SkillToolbarButton(this, "九图生成") {
                ctx.openNineGridSkillPickerFromToolbar()
            }
            View {
                attr {
                    width(8f)
                }
            }
            SkillToolbarButton(this, "海报生成") {
                ctx.applyDefaultPosterSkillFromToolbar()
            }
        }
    }
}

/**
 * Appends a 72 by 32 centred chip to parent that runs onClick on tap, with the title held to one
 * line.
 */
private fun SkillToolbarButton(
    parent: ViewContainer<*, *>,
    title: String,
    onClick: () -> Unit,
) {
    parent.View {
        attr {
            width(72f)
            height(32f)
            borderRadius(6f)
            backgroundColor(Color(0x12FFFFFFL))
            flexDirectionRow()
            alignItemsCenter()
            justifyContentCenter()
        }
        event {
            click {
                onClick()
            }
        }
        Text {
            attr {
                text(title)
                fontSize(13f)
                lineHeight(18f)
                fontWeight400()
                color(Color(0x99FFFFFFL))
                lines(1)
            }
        }
    }
}
