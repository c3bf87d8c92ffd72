/*
 * Supplies the DSL entry point that adds the sheet overlay to any view container, plus the
 * absolutely positioned button that the sheet places twice. The caller gives each button its
 * position, width, colours and click handler. The button centres its label and can lay a stretched
 * border image beneath it.
 */
@file:JvmName("CreationExperienceLimitSheetOverlayViewKt")

package com.miravik.kuikly.shared.components.common

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.ImageUri
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

/**
 * Creates a fresh overlay and lets init set its attrs and events as it is added to the container.
 */
internal fun ViewContainer<*, *>.CreationExperienceLimitSheetOverlay(init: CreationExperienceLimitSheetOverlayView.() -> Unit) {
    addChild(CreationExperienceLimitSheetOverlayView(), init)
}

internal fun ViewContainer<*, *>.ExperienceLimitButton(
    label: String,
    startX: Float,
    startY: Float,
    buttonWidth: Float,
    textColor: Color,
    backgroundColor: Color,
    showBorder: Boolean = false,
    bold: Boolean = true,
    onClick: () -> Unit
) {
    View {
        attr {
            positionAbsolute()
            left(startX)
            top(startY)
            width(buttonWidth)
            height(44f)
            borderRadius(12f)
            overflow(true)
            backgroundColor(backgroundColor)
            alignItemsCenter()
            justifyContentCenter()
        }
        event {
            click { onClick() }
        }
        // The border image fills the button behind the label; the label's zIndex of 2 keeps it
        // drawn on top.
        if (showBorder) {
            Image {
                attr {
                    absolutePositionAllZero()
                    src(ImageUri.commonAssets("account_sheet_button_border_bg.png"))
                    resizeStretch()
                }
            }
        }
        Text {
            attr {
                zIndex(2)
                text(label)
                fontFamily("PingFang SC")
                fontSize(15f)
                lineHeight(21.75f)
                // bold defaults to true, which gives weight 500; the dismiss button passes false
                // to get normal weight.
                if (bold) fontWeight500() else fontWeightNormal()
                color(textColor)
                textAlignCenter()
            }
        }
    }
}
