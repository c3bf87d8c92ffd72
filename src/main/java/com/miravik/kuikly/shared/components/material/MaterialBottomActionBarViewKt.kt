/*
 * Draws one translucent rounded action button with an icon and a count, and provides the DSL entry
 * that adds a MaterialBottomActionBarView. Each button takes half the width left after the bar's
 * padding and gap, places its content above a highlight overlay, and runs the caller's lambda on
 * click.
 */
@file:JvmName("MaterialBottomActionBarViewKt")

package com.miravik.kuikly.shared.components.material

import com.miravik.kuikly.shared.components.common.PreviewHighlightButtonBackgroundOverlay
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.ImageUri
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

internal fun ViewContainer<*, *>.MaterialActionButton(
    iconUrl: String,
    count: String,
    marginRight: Float = 0f,
    onClick: () -> Unit
) {
    // The 32 and 12 mirror the bar's side padding and the gap between buttons, so with
    // pageViewWidth 375 this is (375 - 32 - 12) / 2 = 165.5.
    val buttonWidth = (this.pager.pageData.pageViewWidth - 16f * 2f - 12f) / 2f
    View {
        attr {
            width(buttonWidth)
            height(44f)
            borderRadius(12f)
            overflow(true)
            backgroundColor(Color(255, 255, 255, 0.12f))
            flexDirectionRow()
            alignItemsCenter()
            justifyContentCenter()
            // A zero margin is skipped, so the share button gets none.
            if (marginRight > 0) marginRight(marginRight)
        }
        event {
            click { onClick() }
        }
        // The overlay matches the button's size, radius and fill.
        PreviewHighlightButtonBackgroundOverlay(
            width = buttonWidth,
            height = 44f,
            radius = 12f,
            fillColor = Color(255, 255, 255, 0.12f)
        )
        View {
            attr {
                // zIndex 1 keeps the icon and count above the overlay.
                zIndex(1)
                height(44f)
                padding(left = 16f, right = 16f)
                flexDirectionRow()
                alignItemsCenter()
                justifyContentCenter()
            }
            Image {
                attr {
                    src(ImageUri.commonAssets(iconUrl))
                    width(16f)
                    height(16f)
                    marginRight(4f)
                    resizeContain()
                }
            }
            Text {
                attr {
                    text(count)
                    fontSize(15f)
                    color(Color(255, 255, 255, 0.85f))
                }
            }
        }
    }
}

/**
 * Adds a fresh bar and runs init on it, where callers set counts and handlers.
 */
fun ViewContainer<*, *>.MaterialBottomActionBar(init: MaterialBottomActionBarView.() -> Unit) {
    addChild(MaterialBottomActionBarView(), init)
}
