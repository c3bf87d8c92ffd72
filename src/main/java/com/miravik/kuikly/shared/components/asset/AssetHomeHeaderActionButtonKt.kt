/*
 * Builds the asset home header's action buttons from one layer stack: an inset translucent fill,
 * two 32x32 stroke images pinned to opposite corners, and a raised content row on top. The text
 * and settings variants both delegate to the private AssetHomeHeaderActionButton, which chooses
 * between a label and an icon and between a padded width and a fixed 32x32 square. The follow
 * variant repeats the same stack inline, with round ends, a switchable fill and caller-supplied
 * content. Each button calls its onClick when the outer view is tapped.
 */
package com.miravik.kuikly.shared.components.asset

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.ImageUri
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.DivView

/**
 * Text variant: it passes no icon and is not compact, so the width comes from the label plus
 * horizontal padding.
 */
fun ViewContainer<*, *>.AssetHomeHeaderTextActionButton(
    text: String,
    marginRight: Float = 0f,
    onClick: () -> Unit
) {
    AssetHomeHeaderActionButton(
        label = text,
        marginRight = marginRight,
        onClick = onClick
    )
}

/**
 * Settings variant: compact mode fixes the button at 32x32 and hides any label, so only the 16x16
 * icon shows.
 */
fun ViewContainer<*, *>.AssetHomeHeaderSettingsActionButton(
    onClick: () -> Unit
) {
    AssetHomeHeaderActionButton(
        iconName = "asset_home_header_settings_icon.png",
        compact = true,
        onClick = onClick
    )
}

/**
 * A 16 radius on a 32 height gives fully round ends, unlike the 6 radius of the header buttons.
 */
fun ViewContainer<*, *>.AssetHomeCompactFollowActionButton(
    filled: Boolean,
    onClick: () -> Unit,
    content: DivView.() -> Unit
) {
    View {
        attr {
            height(32f)
            borderRadius(16f)
            // Clipping trims the square stroke images to the rounded outline.
            overflow(true)
            alignItemsCenter()
            justifyContentCenter()
        }
        event {
            click {
                onClick()
            }
        }
        View {
            attr {
                // The fill is inset by 0.5 on every side so the stroke images show around it. Its
                // 15.5 radius is the outer 16 minus that inset, which keeps the curves concentric.
                positionAbsolute()
                left(0.5f)
                top(0.5f)
                right(0.5f)
                bottom(0.5f)
                borderRadius(15.5f)
                // When filled is true this layer uses the translucent header fill; otherwise it is
                // solid white.
                backgroundColor(if (filled) ASSET_HOME_HEADER_BUTTON_FILL_COLOR else Color.WHITE)
            }
        }
        // Both stroke images are 32 square and match the full height. One is pinned to the left
        // end and one to the right end, so on a wider button neither image covers the middle.
        Image {
            attr {
                positionAbsolute()
                left(0f)
                top(0f)
                width(32f)
                height(32f)
                src(ImageUri.commonAssets("asset_home_header_button_stroke_left.png"))
                resizeContain()
            }
        }
        Image {
            attr {
                positionAbsolute()
                right(0f)
                bottom(0f)
                width(32f)
                height(32f)
                src(ImageUri.commonAssets("asset_home_header_button_stroke_right.png"))
                resizeContain()
            }
        }
        View {
            attr {
                // zIndex 1 keeps the content above the absolutely positioned fill and stroke
                // layers declared before it.
                zIndex(1)
                height(32f)
                padding(2f, 2f, 2f, 10f)
                flexDirectionRow()
                alignItemsCenter()
                justifyContentCenter()
            }
            content()
        }
    }
}

// Header button: a translucent fill framed by two corner stroke images, with the
// icon and/or label laid out on top.
private fun ViewContainer<*, *>.AssetHomeHeaderActionButton(
    label: String = "",
    iconName: String? = null,
    compact: Boolean = false,
    marginRight: Float = 0f,
    onClick: () -> Unit
) {
    View {
        attr {
            height(32f)
            // Compact buttons get a fixed width. Other buttons take their width from the content
            // row's padding and children.
            if (compact) {
                width(32f)
            }
            if (marginRight > 0f) {
                // marginRight is applied only when it is positive, so the default of 0 adds no
                // margin.
                marginRight(marginRight)
            }
            borderRadius(6f)
            overflow(true)
            alignItemsCenter()
            justifyContentCenter()
        }
        event {
            click {
                onClick()
            }
        }
        View {
            attr {
                positionAbsolute()
                left(0.5f)
                top(0.5f)
                right(0.5f)
                bottom(0.5f)
                // 5.5 is the outer radius of 6 minus the 0.5 inset.
                borderRadius(5.5f)
                backgroundColor(ASSET_HOME_HEADER_BUTTON_FILL_COLOR)
            }
        }
        Image {
            attr {
                positionAbsolute()
                left(0f)
                top(0f)
                width(32f)
                height(32f)
                src(ImageUri.commonAssets("asset_home_header_button_stroke_left.png"))
                resizeContain()
            }
        }
        Image {
            attr {
                positionAbsolute()
                right(0f)
                bottom(0f)
                width(32f)
                height(32f)
                src(ImageUri.commonAssets("asset_home_header_button_stroke_right.png"))
                resizeContain()
            }
        }
        View {
            attr {
                zIndex(1)
                height(32f)
                if (compact) {
                    width(32f)
                } else {
                    // The 7 above and below frame an 18-high text line exactly: 7 + 18 + 7 = 32.
                    padding(7f, 10f, 7f, 10f)
                }
                flexDirectionRow()
                alignItemsCenter()
                justifyContentCenter()
            }
            // The icon is drawn only for a non-blank name. The text variant passes none, so it
            // shows only the label.
            if (!iconName.isNullOrBlank()) {
                Image {
                    attr {
                        src(ImageUri.commonAssets(iconName))
                        width(16f)
                        height(16f)
                        resizeContain()
                    }
                }
            }
            // Compact mode never draws a label, even when one is passed.
            if (!compact && label.isNotBlank()) {
                Text {
                    attr {
                        text(label)
                        fontSize(13f)
                        lineHeight(18f)
                        color(ASSET_HOME_HEADER_BUTTON_TEXT_COLOR)
                        lines(1)
                    }
                }
            }
        }
    }
}

/**
 * The fill is white at 12% opacity and the label text is white at 80%, so both take on the tint of
 * whatever lies behind the header.
 */
private val ASSET_HOME_HEADER_BUTTON_FILL_COLOR = Color(255, 255, 255, 0.12f)
private val ASSET_HOME_HEADER_BUTTON_TEXT_COLOR = Color(255, 255, 255, 0.80f)
