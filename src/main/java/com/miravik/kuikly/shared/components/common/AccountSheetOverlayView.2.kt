package com.miravik.kuikly.shared.components.common

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.ImageUri
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

/**
 * Each call adds a new overlay view as a child and applies init to it.
 */
fun ViewContainer<*, *>.AccountSheetOverlay(init: AccountSheetOverlayView.() -> Unit) {
    addChild(AccountSheetOverlayView(), init)
}

/**
 * Builds a fixed 44f-high button with the label centred; buttonWidth is taken as given.
 */
internal fun ViewContainer<*, *>.SheetButton(
    label: String,
    fg: Color,
    bg: Color,
    buttonWidth: Float,
    marginRight: Float = 0f,
    bold: Boolean = true,
    hasBorderImg: Boolean = false,
    onClick: () -> Unit,
) {
    View {
        attr {
            width(buttonWidth)
            height(44f)
            // Only a positive margin is applied; zero or negative leaves the default margin.
            if (marginRight > 0) marginRight(marginRight)
            borderRadius(12f)
            // Clips children to the 12f rounded corners, so the stretched border image keeps the
            // button's shape.
            overflow(true)
            backgroundColor(bg)
            alignItemsCenter()
            justifyContentCenter()
        }
        event {
            click { onClick() }
        }
        if (hasBorderImg) {
            Image {
                attr {
                    // Pinned to all four edges, so the border image stretches to the full button
                    // size.
                    positionAbsolute()
                    left(0f); top(0f); right(0f); bottom(0f)
                    src(ImageUri.commonAssets("account_sheet_button_border_bg.png"))
                    resizeStretch()
                }
            }
        }
        Text {
            attr {
                // Keeps the label above the absolutely positioned border image.
                zIndex(2)
                text(label)
                fontFamily("PingFang SC")
                fontSize(15f)
                lineHeight(21f)
                if (bold) fontWeight500() else fontWeightNormal()
                color(fg)
            }
        }
    }
}

/**
 * Card layout: tag chip and title in a row, description below, then the image.
 */
internal fun ViewContainer<*, *>.AccountStepCard(
    tag: String,
    title: String,
    description: String,
    imageName: String,
    imageHeight: Float,
    marginTop: Float,
    cardWidth: Float,
) {
    View {
        attr {
            width(cardWidth)
            marginTop(marginTop)
            padding(16f)
            borderRadius(12f)
            backgroundColor(Color(255, 255, 255, 0.07f))
            overflow(true)
            flexDirectionColumn()
            alignItemsFlexStart()
        }
        View {
            attr {
                flexDirectionColumn()
                alignItemsFlexStart()
            }
            View {
                attr {
                    flexDirectionRow()
                    alignItemsCenter()
                }
                View {
                    attr {
                        height(20f)
                        padding(left = 4f, right = 4f)
                        borderRadius(4f)
                        backgroundColor(Color(255, 255, 255, 0.07f))
                        justifyContentCenter()
                    }
                    Text {
                        attr {
                            text(tag)
                            fontFamily("PingFang SC")
                            fontSize(12f)
                            lineHeight(18f)
                            fontWeightMedium()
                            color(Color(255, 255, 255, 0.6f))
                        }
                    }
                }
                Text {
                    attr {
                        marginLeft(8f)
                        text(title)
                        fontFamily("PingFang SC")
                        fontSize(15f)
                        lineHeight(22f)
                        fontWeight500()
                        color(Color(255, 255, 255, 0.8f))
                    }
                }
            }
            Text {
                attr {
                    marginTop(4f)
                    text(description)
                    fontFamily("PingFang SC")
                    fontSize(13f)
                    lineHeight(18f)
                    fontWeightNormal()
                    color(Color(255, 255, 255, 0.6f))
                }
            }
        }
        Image {
            attr {
                // Subtracts the 16f padding on both sides so the image fits inside the card, e.g.
                // cardWidth 343 gives an image 311 wide.
                width(cardWidth - 32f)
                height(imageHeight)
                marginTop(16f)
                borderRadius(4f)
                src(ImageUri.commonAssets(imageName))
                resizeCover()
            }
        }
    }
}
