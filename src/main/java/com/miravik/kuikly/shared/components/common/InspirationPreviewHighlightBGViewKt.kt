/*
 * Draws a filled, rounded and clipped background of the given size, then overlays two square
 * border images, one in the top-left corner and one in the bottom-right.
 */
package com.miravik.kuikly.shared.components.common

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.ImageUri
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.View

fun ViewContainer<*, *>.InspirationPreviewHighlightBG(
    width: Float,
    height: Float,
    cornerRadius: Float,
    fillColor: Color,
) {
    // The corner images use the shorter side as their square size, so a 120 by 40 background gets
    // 40 by 40 images and neither dimension is exceeded.
    val cornerSize = if (width < height) width else height
    View {
        attr {
            positionAbsolute()
            left(0f)
            top(0f)
            right(0f)
            bottom(0f)
            width(width)
            height(height)
            borderRadius(cornerRadius)
            // Clipping keeps the corner images inside the rounded border.
            overflow(true)
            backgroundColor(fillColor)
        }
        // The image sits in the top-left corner and resizeContain fits the asset inside the
        // square.
        Image {
            attr {
                positionAbsolute()
                left(0f)
                top(0f)
                width(cornerSize)
                height(cornerSize)
                src(ImageUri.commonAssets("asset_preview_button_border_lefts.png"))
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
                src(ImageUri.commonAssets("asset_preview_button_border_rights.png"))
                resizeContain()
            }
        }
    }
}
