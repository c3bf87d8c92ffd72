/*
 * Draws a detail-page top bar over a dark-to-transparent vertical gradient. The bar is a spacer as
 * tall as the status bar, with a 48pt navigation row beneath it. The row holds a back button on
 * the left and a three-dot more button on the right, and taps on them go to the onBackClick and
 * onMoreClick callbacks. Whether the more button shows comes from an observable field. That field
 * is seeded from attr at creation and can change later through updateShowMoreButton.
 */
package com.miravik.kuikly.shared.components.artwork

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.ComposeView
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.attr.ImageUri
import com.tencent.kuikly.core.reactive.ObservableThreadSafetyMode
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.View

/**
 * 详情页顶栏：
 * 1. 精确遮罩 statusBarHeight
 * 2. 左侧返回按钮；右侧更多按钮
 */
class ArtworkTopBarView : ComposeView<ArtworkTopBarViewAttr, ArtworkTopBarViewEvent>() {

    /**
     * Being observable, a new value re-evaluates the visibility binding of the dots. NONE means
     * the delegate adds no locking.
     */
    private var showMoreButtonInternal: Boolean by observable(ObservableThreadSafetyMode.NONE, false)

    override fun createEvent() = ArtworkTopBarViewEvent()
    override fun createAttr() = ArtworkTopBarViewAttr()

    override fun created() {
        super.created()
        // The attr value is read only here, so after creation the flag changes only through
        // updateShowMoreButton.
        showMoreButtonInternal = attr.showMoreButton
    }

    internal fun updateShowMoreButton(showMoreButton: Boolean) {
        // Assigning the observable field is enough to refresh the more button, and no explicit
        // re-render call is needed.
        showMoreButtonInternal = showMoreButton
    }

    override fun body(): ViewBuilder = {
        // 整体顶栏容器（包含状态栏 + 导航栏）
        View {
            attr {
                // 使用状态栏高度，并预留 48pt 的导航栏高度
                height(this@ArtworkTopBarView.attr.statusBarHeight + 48f)
                // 顶部到底部渐变：rgba(17,17,17,0.4) -> rgba(17,17,17,0)
                backgroundLinearGradient(
                    Direction.TO_BOTTOM,
                    ColorStop(Color(17, 17, 17, 0.4f), 0f),
                    ColorStop(Color(17, 17, 17, 0.0f), 1f)
                )
            }
            // 精确遮罩状态栏
            View {
                attr {
                    // This empty spacer pushes the navigation row below the status bar area.
                    height(this@ArtworkTopBarView.attr.statusBarHeight)
                }
            }
            // 真正内容：导航栏（48pt 高度）
            View {
                attr {
                    height(48f)
                    paddingLeft(16f)
                    paddingRight(16f)
                    alignItemsCenter()
                    flexDirectionRow()
                    // Space-between puts the back box and the more box at opposite ends, each 16pt
                    // in from the edge.
                    justifyContentSpaceBetween()
                }
                // 左侧：返回（尺寸与点击区域 24pt）
                View {
                    attr {
                        width(24f)
                        height(24f)
                        justifyContentCenter()
                        alignItemsCenter()
                    }
                    event {
                        // If no onBackClick handler is set, the tap does nothing.
                        click { this@ArtworkTopBarView.event.onBackClick?.invoke() }
                    }
                    Image {
                        attr {
                            // 宽 10pt，高 16pt
                            width(10f)
                            height(16f)
                            src(ImageUri.commonAssets("artwork_detail_back.png"))
                            // 保持比例，适配目标框
                            resizeContain()
                        }
                    }
                }

                // 右侧：更多按钮
                View {
                    attr {
                        // This outer box is always 32pt square, so its space stays reserved
                        // whether or not the dots are shown.
                        width(32f)
                        height(32f)
                        alignItemsCenter()
                        justifyContentCenter()
                    }
                    // 更多（三个圆点）
                    View {
                        attr {
                            width(32f)
                            height(32f)
                            alignItemsCenter()
                            justifyContentCenter()
                            visibility(showMoreButtonInternal)
                        }
                        event {
                            click {
                                // The flag is checked again so that onMoreClick fires only while
                                // the button is meant to be visible.
                                if (showMoreButtonInternal) {
                                    this@ArtworkTopBarView.event.onMoreClick?.invoke()
                                }
                            }
                        }
                        View {
                            attr {
                                flexDirectionRow()
                                alignItemsCenter()
                                justifyContentCenter()
                            }
                            repeat(3) { i ->
                                View {
                                    attr {
                                        width(4f)
                                        height(4f)
                                        borderRadius(2f)
                                        backgroundColor(Color.WHITE)
                                        // Only the first two dots get a right margin, which makes
                                        // a row 4+3+4+3+4 = 18pt wide with no trailing gap.
                                        if (i < 2) marginRight(3f)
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
