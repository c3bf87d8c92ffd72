/*
 * Builds the fixed bottom bar of the generation page, holding a "generate now" button and, only
 * when ctx.vm.currentTaskType is 48, a resolution segmented control to its left. Both pieces read
 * their state from ctx.vm inside vif conditions and attr blocks. Taps go back through the page
 * (submitGenerateWithCurrentInput) or the view model (selectResolution). Layout sizes all derive
 * from pageViewWidth and the bottom safe-area inset.
 */
package com.miravik.kuikly.shared.pages.creation

import com.tencent.kuikly.core.base.Animation
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.Translate
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.directives.vforIndex
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

internal fun ViewContainer<*, *>.renderBottomBar(ctx: GenerationPage) {
    val safeBottom = ctx.pager.pageData.safeAreaInsets.bottom
    val contentPadding = 16f
    val buttonHeight = 44f
    val fullWidth = ctx.pager.pageData.pageViewWidth
    // Example: with pageViewWidth 375 and a bottom inset of 34, buttonWidth is 343 and barHeight
    // is 44 + 32 + 34 = 110.
    val buttonWidth = fullWidth - contentPadding * 2
    // The bottom padding adds safeBottom, so the row stays above the inset while the bar's
    // background reaches the screen edge.
    val barHeight = buttonHeight + contentPadding * 2 + safeBottom

    // 分辨率分段按钮和生成按钮各占一半
    val segmentWidth = (buttonWidth - 16f) / 2f

    View {
        attr {
            positionAbsolute()
            left(0f)
            right(0f)
            bottom(0f)
            height(barHeight)
            padding(
                top = contentPadding,
                left = contentPadding,
                bottom = safeBottom + contentPadding,
                right = contentPadding,
            )
            backgroundColor(0xE51E1E1EL)
        }

        View {
            attr {
                flexDirectionRow()
                height(buttonHeight)
            }

            // The segmented control and its spacer appear only for task type 48. Otherwise the
            // generate button takes the whole row.
            vif({ ctx.vm.currentTaskType == 48 }) {
                ResolutionSegmentedControl(ctx, segmentWidth)
                View { attr { width(contentPadding) } }
            }

            View {
                attr {
                    // The else branch equals buttonWidth, so the button fills the row when it is
                    // alone.
                    width(if (ctx.vm.currentTaskType == 48) segmentWidth else fullWidth - contentPadding * 2)
                    height(buttonHeight)
                    borderRadius(12f)
                    backgroundColor(Color.WHITE)
                    // canGenerate only changes the button's opacity here.
                    opacity(if (ctx.vm.canGenerate()) 1f else 0.3f)
                    alignItemsCenter()
                    justifyContentCenter()
                    flexDirectionRow()
                }
                event {
                    click {
                        ctx.submitGenerateWithCurrentInput()
                    }
                }
                Image {
                    attr {
                        width(16f)
                        height(16f)
                        marginRight(4f)
                        src(generationAsset("create_tag.png"))
                        resizeContain()
                    }
                }
                Text {
                    attr {
                        text("立即生成")
                        fontSize(15f)
                        fontWeightMedium()
                        color(Color(0xFF111111))
                    }
                }
            }
        }
    }
}

/**
 * Draws one equal-width cell per entry in vm.resolutions, with an absolutely positioned slider
 * behind the cells that marks the selected code.
 */
private fun ViewContainer<*, *>.ResolutionSegmentedControl(ctx: GenerationPage, width: Float) {
    vif({ ctx.vm.resolutions.isNotEmpty() }) {
        // The surrounding vif guarantees that size is at least 1, so this division never divides
        // by zero. For example, a width of 163.5 with 3 resolutions gives 54.5 per cell.
        val itemWidth = width / ctx.vm.resolutions.size
        // 分段控件容器
        View {
            attr {
                width(width)
                height(44f)
                borderRadius(12f)
                // Clips the slider to the rounded container while it moves.
                overflow(true)
                backgroundColor(Color(0xFF111111))
                flexDirectionRow()
            }

            // 滑块（通过 transform + animate 实现平滑动画）
            View {
                attr {
                    positionAbsolute()
                    left(0f)
                    top(0f)
                    width(itemWidth)
                    height(44f)
                    val code = ctx.vm.selectedResolutionCodeForDisplay()
                    // If the displayed code is not in the list, indexOfFirst returns -1, which is
                    // clamped to 0 so the slider rests on the first option.
                    val index = ctx.vm.resolutions.indexOfFirst { it.code == code }.coerceAtLeast(0)
                    // The option index itself is passed as the x translation. animate, keyed on
                    // the same index, eases any change between indices over 0.25 seconds.
                    transform(Translate(index.toFloat(), 0f))
                    animate(Animation.easeInOut(0.25f), index)
                    alignItemsCenter()
                    justifyContentCenter()
                }
                // 背景图片作为滑块内外框
                View {
                    attr {
                        // The inner frame is 12 narrower and 12 shorter than the cell, leaving a
                        // 6-point inset on every side of the centred slider.
                        width(itemWidth - 12f)
                        height(32f)
                        borderRadius(6f)
                        backgroundColor(0x12FFFFFFL)
                    }
                    Image {
                        attr {
                            positionAbsolute()
                            left(0f)
                            top(0f)
                            right(0f)
                            bottom(0f)
                            src(generationAsset("switch-button-bg.png"))
                            resizeStretch()
                        }
                    }
                }
            }

            // 各分辨率选项（透明，靠滑块指示）
            vforIndex({ ctx.vm.resolutions }) { res, _, _ ->
                View {
                    attr {
                        width(itemWidth)
                        height(44f)
                        alignItemsCenter()
                        justifyContentCenter()
                    }
                    event {
                        click {
                            // A tap on a locked option is ignored, so the selection stays
                            // unchanged.
                            if (!ctx.vm.isResolutionOptionLocked(res.code)) {
                                ctx.vm.selectResolution(res.code)
                            }
                        }
                    }
                    Text {
                        attr {
                            // Selected takes precedence over locked when choosing the text colour,
                            // so a locked option that is displayed as selected still gets the
                            // brightest colour.
                            val isSelected = ctx.vm.selectedResolutionCodeForDisplay() == res.code
                            val isLocked = ctx.vm.isResolutionOptionLocked(res.code)
                            // A blank label falls back to the raw resolution code.
                            text(res.label.ifBlank { res.code })
                            fontSize(13f)
                            if (isSelected) fontWeightMedium() else fontWeight400()
                            color(
                                if (isSelected) Color(0xCCFFFFFF)
                                else if (isLocked) Color(0x4DFFFFFF)
                                else Color(0x99FFFFFF),
                            )
                        }
                    }
                }
            }
        }
    }
}
