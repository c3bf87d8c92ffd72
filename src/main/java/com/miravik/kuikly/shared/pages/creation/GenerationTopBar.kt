/*
 * Draws the generation page's header, an absolutely positioned bar whose height comes from
 * vm.topInset. It holds a centred mode title with a dropdown arrow and a close button at the left.
 * Tapping the title calls toggleDrawer, and the arrow turns with vm.drawerExpanded. The close
 * button calls onBackClick. The status bar height sets both the bar's top padding and the close
 * button's offset.
 */
package com.miravik.kuikly.shared.pages.creation

import com.tencent.kuikly.core.base.Animation
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.Rotate
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

internal fun ViewContainer<*, *>.renderTopBar(ctx: GenerationPage) {
    // Fall back to 44 when the page reports no status bar height
    val statusBarHeight = ctx.pager.pageData.statusBarHeight.takeIf { it > 0f } ?: 44f
    View {
        attr {
            positionAbsolute()
            left(0f)
            top(0f)
            right(0f)
            height(ctx.vm.topInset())
            padding(top = statusBarHeight, left = 16f, right = 16f)
            backgroundColor(Color(0xFF111111L))
            justifyContentCenter()
            // A zIndex of 100 draws the bar above sibling views that have a lower zIndex.
            zIndex(100)
        }
        View {
            attr {
                flexDirectionRow()
                alignItemsCenter()
                justifyContentCenter()
            }
            event { click { ctx.vm.toggleDrawer() } }
            Text {
                attr {
                    text(ctx.vm.currentModeLabel())
                    fontFamily("HYYaKuHei")
                    fontSize(18f)
                    color(Color(0xEBFFFFFFL))
                    textAlignCenter()
                }
            }
            Image {
                attr {
                    width(18f)
                    height(18f)
                    marginLeft(6f)
                    src(generationAsset("topbar_dropdown_arrow.png"))
                    resizeContain()
                    transform(Rotate(if (ctx.vm.drawerExpanded) 180f else 0f))
                    // Binding the animation to drawerExpanded makes the rotation between 0 and 180
                    // degrees ease over 0.25 seconds instead of jumping.
                    animate(Animation.easeInOut(0.25f), ctx.vm.drawerExpanded)
                }
            }
        }
        View {
            attr {
                width(32f)
                height(32f)
                alignItemsCenter()
                justifyContentCenter()
                // Absolute placement keeps the close button out of the flex layout, so the title
                // stays centred. With the 44 fallback, its top is at 52.
                positionAbsolute()
                left(16f)
                top(statusBarHeight + 8f)
            }
            event { click { ctx.vm.onBackClick() } }
            Image {
                attr {
                    width(16f)
                    height(16f)
                    src(generationAsset("close.png"))
                    resizeContain()
                }
            }
        }
    }
}
