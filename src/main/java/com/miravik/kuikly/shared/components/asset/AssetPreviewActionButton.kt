/*
 * Builds a rounded overlay action button for an asset preview. The public builder passes a fixed
 * 44 height, a 12 radius and a translucent grey fill to a private surface builder, then supplies
 * the icon and label as the surface's content. The surface owns the state styling: a white fill
 * with no corner images while selected, and 0.3 opacity with ignored clicks while disabled. It
 * lays that content in a centered row above the corner images.
 */
package com.miravik.kuikly.shared.components.asset

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.ImageUri
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

fun ViewContainer<*, *>.AssetPreviewOverlayActionButton(
    text: String,
    iconName: String?,
    selected: Boolean,
    enabled: Boolean,
    extra: Boolean,
    iconOnly: Boolean,
    rightMargin: Float,
    onClick: () -> Unit
) {
    // hasText is always !iconOnly, so every button that is not icon-only flexes to fill its row,
    // even when its text is blank.
    AssetOverlayActionButtonSurface(
        height = 44f,
        radius = 12f,
        selected = selected,
        enabled = enabled,
        iconOnly = iconOnly,
        hasText = !iconOnly,
        width = 44f,
        background = ACTION_BUTTON_STATIC_OVERLAY_COLOR,
        rightMargin = rightMargin,
        onClick = onClick
    ) {
        attr {
            // Only text-bearing buttons get padding; icon-only buttons keep the fixed 44 square
            // with the icon centered.
            if (!iconOnly) {
                padding(top = 11f, left = 16f, bottom = 11f, right = 16f)
            }
        }
        if (!iconName.isNullOrBlank()) {
            Image {
                attr {
                    src(ImageUri.commonAssets(iconName))
                    width(18f)
                    height(18f)
                    resizeContain()
                    // The 4 gap is added only when a label will actually follow the icon.
                    if (!iconOnly && text.isNotBlank()) {
                        marginRight(4f)
                    }
                }
            }
        }
        if (!iconOnly && text.isNotBlank()) {
            Text {
                attr {
                    this.text(text)
                    this.fontSize(15f)
                    this.lineHeight(22f)
                    if (selected) {
                        fontWeightMedium()
                    }
                    // The selected label is near-black so it reads on the white selected fill;
                    // unselected labels are 80% white on grey.
                    color(
                        if (selected) {
                            Color(0xFF111111)
                        } else {
                            Color(255, 255, 255, 0.8f)
                        }
                    )
                    lines(1)
                }
            }
        }
    }
}

private val ACTION_BUTTON_STATIC_OVERLAY_COLOR = Color(80, 80, 80, 0.75f)

private fun ViewContainer<*, *>.AssetOverlayActionButtonSurface(
    height: Float,
    radius: Float,
    selected: Boolean,
    enabled: Boolean,
    iconOnly: Boolean,
    hasText: Boolean,
    width: Float,
    background: Color,
    rightMargin: Float,
    onClick: () -> Unit,
    content: ViewContainer<*, *>.() -> Unit
) {
    View {
        attr {
            if (iconOnly) {
                width(width)
            } else if (hasText) {
                flex(1f)
            }
            height(height)
            // A zero or negative margin adds no margin at all.
            if (rightMargin > 0f) {
                marginRight(rightMargin)
            }
            borderRadius(radius)
            // Clipping keeps the corner images inside the rounded outline.
            overflow(true)
            backgroundColor(
                if (selected) {
                    Color.WHITE
                } else {
                    background
                }
            )
            alignItemsCenter()
            justifyContentCenter()
            // Dimming is only visual; the click handler below still receives taps and drops them
            // while disabled.
            opacity(if (enabled) 1f else 0.3f)
        }
        event {
            click {
                if (enabled) {
                    onClick()
                }
            }
        }
        // Corner border decorations, shown only while not selected
        if (!selected) {
            // Both corner images are squares sized by the button height, pinned to the top-left
            // and bottom-right corners.
            Image {
                attr {
                    positionAbsolute()
                    left(0f)
                    top(0f)
                    width(height)
                    height(height)
                    src(ImageUri.commonAssets("asset_preview_button_border_left.png"))
                    resizeContain()
                }
            }
            Image {
                attr {
                    positionAbsolute()
                    right(0f)
                    bottom(0f)
                    width(height)
                    height(height)
                    src(ImageUri.commonAssets("asset_preview_button_border_right.png"))
                    resizeContain()
                }
            }
        }
        View {
            attr {
                // The raised zIndex keeps the icon and label above the absolutely positioned
                // corner images.
                zIndex(2)
                height(height)
                if (iconOnly) {
                    width(width)
                }
                flexDirectionRow()
                alignItemsCenter()
                justifyContentCenter()
            }
            content()
        }
    }
}
