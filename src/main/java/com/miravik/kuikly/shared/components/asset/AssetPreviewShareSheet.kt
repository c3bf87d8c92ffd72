/*
 * Builds a bottom share sheet for an asset preview on top of the Kuikly ActionSheet. The public
 * entry sets visibility, adds a dimmed full-window backdrop and reports mask taps, then hands the
 * panel to a private content builder. The content sizes two labelled share buttons from the page
 * width, then adds an icon-only copy-link button and, when asked, an icon-only delete button.
 * Every button goes through one shared builder that applies the common rounded look, dims and
 * ignores taps when disabled, and can layer corner border images under its icon and label.
 */
package com.miravik.kuikly.shared.components.asset

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.ImageUri
import com.tencent.kuikly.core.views.ActionSheet
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

/**
 * The title and the button labels use the same 80% white, and buttons sit on a 12% white fill.
 */
private val SHARE_SHEET_TITLE_COLOR = Color(255, 255, 255, 0.8f)
private val SHARE_SHEET_BUTTON_TEXT_COLOR = Color(255, 255, 255, 0.8f)
private val SHARE_SHEET_BUTTON_BACKGROUND = Color(255, 255, 255, 0.12f)

/**
 * showActionSheet is a lambda rather than a Boolean, so its value is read whenever the attr block
 * runs; shareEnabled gates the three share actions but not delete.
 */
internal fun ViewContainer<*, *>.AssetPreviewShareSheet(
    showActionSheet: () -> Boolean,
    showDelete: Boolean,
    shareEnabled: Boolean,
    onDismiss: () -> Unit,
    onShareWechat: () -> Unit,
    onShareMoment: () -> Unit,
    onCopyLink: () -> Unit,
    onDeleteItem: () -> Unit,
) {
    ActionSheet {
        attr {
            // The this. prefix calls the sheet attribute's setter, because the parameter of the
            // same name would otherwise shadow it.
            this.showActionSheet(showActionSheet())
            inWindow(true)
            customBackgroundView {
                View {
                    attr {
                        // The backdrop is pinned to all four edges so the dim covers the whole
                        // window behind the panel.
                        positionAbsolute()
                        top(0f)
                        left(0f)
                        right(0f)
                        bottom(0f)
                        backgroundColor(Color(0x80000000))
                    }
                }
            }
            customContentView {
                AssetPreviewShareSheetContent(
                    showDelete = showDelete,
                    shareEnabled = shareEnabled,
                    onShareWechat = onShareWechat,
                    onShareMoment = onShareMoment,
                    onCopyLink = onCopyLink,
                    onDeleteItem = onDeleteItem,
                )
            }
        }
        event {
            // A tap on the dimmed area is only reported through onDismiss; changing the visibility
            // is left to the caller.
            clickBackgroundMask {
                onDismiss()
            }
        }
    }
}

private fun ViewContainer<*, *>.AssetPreviewShareSheetContent(
    showDelete: Boolean,
    shareEnabled: Boolean,
    onShareWechat: () -> Unit,
    onShareMoment: () -> Unit,
    onCopyLink: () -> Unit,
    onDeleteItem: () -> Unit,
) {
    val pageDataWidth = pager.pageData.pageViewWidth
    // Counts the 44f icon-only buttons: copy link always, and delete only when showDelete is true.
    // The two text buttons split what is left after 16f padding per side, an 8f gap after each
    // text button and after link when delete follows, and the icons. On a 375f page with delete
    // that is (375 − 32 − 24 − 88) / 2 = 115.5f, and without delete it is (375 − 32 − 16 − 44) / 2
    // = 141.5f.
    val buttonCount = if (showDelete) 2 else 1
    // 两个带文字的按钮平分扣除左右内边距、按钮间距和图标按钮后的剩余宽度
    val buttonWidth = (
        pageDataWidth -
            32f -
            (buttonCount + 1) * 8f -
            buttonCount * 44f
        ) / 2f

    View {
        attr {
            width(pageDataWidth)
        }
        View {
            attr {
                width(pageDataWidth)
                padding(top = 16f, left = 0f, bottom = 42f, right = 0f)
                flexDirectionColumn()
                justifyContentCenter()
                alignItemsCenter()
                borderRadius(12f, 12f, 0f, 0f)
                backgroundColor(Color(0xFF1E1E1E))
            }
            Text {
                attr {
                    text("分享")
                    fontSize(15f)
                    lineHeight(22f)
                    fontWeightMedium()
                    color(SHARE_SHEET_TITLE_COLOR)
                    marginBottom(12f)
                }
            }
            View {
                attr {
                    width(pageDataWidth)
                    flexDirectionRow()
                    alignItemsCenter()
                    justifyContentCenter()
                    // This 16f padding on each side is the 32f subtracted in the button width
                    // calculation.
                    padding(left = 16f, right = 16f)
                }
                AssetPreviewShareSheetButton(
                    iconName = "wechat.png",
                    title = "微信",
                    buttonWidth = buttonWidth,
                    trailingMargin = 8f,
                    enabled = shareEnabled,
                    showBorder = true,
                    onClick = onShareWechat,
                )
                AssetPreviewShareSheetButton(
                    iconName = "moment.png",
                    title = "朋友圈",
                    buttonWidth = buttonWidth,
                    trailingMargin = 8f,
                    enabled = shareEnabled,
                    showBorder = true,
                    onClick = onShareMoment,
                )
                // The link button adds a trailing gap only when the delete button follows, which
                // matches the (buttonCount + 1) gap count.
                AssetPreviewShareSheetButton(
                    iconName = "link.png",
                    buttonWidth = 44f,
                    trailingMargin = if (showDelete) 8f else 0f,
                    enabled = shareEnabled,
                    showBorder = false,
                    onClick = onCopyLink,
                )
                if (showDelete) {
                    // Delete keeps the default enabled = true, so it stays tappable even when
                    // sharing is disabled.
                    AssetPreviewShareSheetButton(
                        iconName = "asset_preview_delete.png",
                        buttonWidth = 44f,
                        showBorder = false,
                        onClick = onDeleteItem,
                    )
                }
            }
        }
    }
}

/**
 * An empty title makes an icon-only button, and trailingMargin is applied only when it is
 * positive.
 */
private fun ViewContainer<*, *>.AssetPreviewShareSheetButton(
    iconName: String,
    title: String = "",
    buttonWidth: Float,
    trailingMargin: Float = 0f,
    enabled: Boolean = true,
    showBorder: Boolean,
    onClick: () -> Unit,
) {
    View {
        attr {
            width(buttonWidth)
            height(44f)
            borderRadius(12f)
            overflow(true)
            backgroundColor(SHARE_SHEET_BUTTON_BACKGROUND)
            // Disabled buttons are drawn at 0.56 opacity, and the click handler below drops their
            // taps instead of removing the event.
            opacity(if (enabled) 1f else 0.56f)
            if (trailingMargin > 0f) {
                marginRight(trailingMargin)
            }
        }
        event {
            click { _ ->
                if (enabled) onClick()
            }
        }
        // Two 44f corner images, one pinned top-left and one bottom-right, frame the labelled
        // buttons; they stay beneath the content row, which is raised with zIndex(1).
        if (showBorder) {
            Image {
                attr {
                    positionAbsolute()
                    left(0f)
                    top(0f)
                    width(44f)
                    height(44f)
                    src(ImageUri.commonAssets("asset_preview_button_border_left.png"))
                    resizeContain()
                }
            }
            Image {
                attr {
                    positionAbsolute()
                    right(0f)
                    bottom(0f)
                    width(44f)
                    height(44f)
                    src(ImageUri.commonAssets("asset_preview_button_border_right.png"))
                    resizeContain()
                }
            }
        }
        View {
            attr {
                zIndex(1)
                height(44f)
                padding(left = 16f, right = 16f)
                flexDirectionRow()
                alignItemsCenter()
                justifyContentCenter()
            }
            Image {
                attr {
                    src(ImageUri.commonAssets(iconName))
                    width(18f)
                    height(18f)
                    // The 4f gap between icon and label is only added when a label is shown.
                    if (title.isNotEmpty()) {
                        marginRight(4f)
                    }
                }
            }
            if (title.isNotEmpty()) {
                Text {
                    attr {
                        text(title)
                        fontSize(15f)
                        lineHeight(22f)
                        color(SHARE_SHEET_BUTTON_TEXT_COLOR)
                        lines(1)
                    }
                }
            }
        }
    }
}
