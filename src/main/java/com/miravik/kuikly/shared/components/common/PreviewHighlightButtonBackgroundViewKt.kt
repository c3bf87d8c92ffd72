/*
 * Lays a rounded, filled background over the whole parent and places two square corner images, one
 * at the top-left and one at the bottom-right.
 */
package com.miravik.kuikly.shared.components.common

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.ImageUri
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.View

fun ViewContainer<*, *>.PreviewHighlightButtonBackgroundOverlay(
    width: Float,
    height: Float,
    radius: Float,
    fillColor: Color,
) {
    // Corner border images are square, sized by the shorter side
    val cornerSize = if (width < height) width else height
    // All four edges are pinned to zero, and width and height are also set, so the box always has
    // the given size.
    View {
        attr {
            positionAbsolute()
            left(0f)
            top(0f)
            right(0f)
            bottom(0f)
            width(width)
            height(height)
            borderRadius(radius)
            // Clipping to the rounded border keeps the corner images inside the curved edge.
            overflow(true)
            backgroundColor(fillColor)
        }
        
        // For example, with width 120 and height 40, cornerSize is 40, so each corner image is
        // 40×40 and the two never overlap.
        Image {
            attr {
                positionAbsolute()
                left(0f)
                top(0f)
                width(cornerSize)
                height(cornerSize)
                src(ImageUri.commonAssets("asset_preview_button_border_left.png"))
                // Contain-scaling keeps the asset's aspect ratio inside the square.
                resizeContain()
            }
        }
        
        Image {
            attr {
                positionAbsolute()
                right(0f)
                bottom(0f)
                width(cornerSize)
                height(cornerSize)
                src(ImageUri.commonAssets("asset_preview_button_border_right.png"))
                resizeContain()
            }
        }
    }
}
