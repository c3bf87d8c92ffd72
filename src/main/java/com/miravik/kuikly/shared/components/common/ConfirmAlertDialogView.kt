/*
 * Renders a two-button confirmation dialog on top of Kuikly's AlertDialog. ConfirmAlertDialog sets
 * up the dialog, its full-screen mask and its event hooks, and hands the panel layout to
 * ConfirmAlertDialogContent. That function sizes the panel from the page width and stacks a title,
 * an optional message and a row of two ConfirmAlertDialogButton calls. Nothing here changes
 * visibility on its own: the caller's visible() decides whether the dialog shows, so onDismiss,
 * and onConfirm when the dialog should close, must update that state.
 */
package com.miravik.kuikly.shared.components.common

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.views.AlertDialog
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

/**
 * 通用双按钮确认弹框。
 */
fun ViewContainer<*, *>.ConfirmAlertDialog(
    visible: () -> Boolean,
    title: String,
    message: String,
    cancelText: String = "取消",
    confirmText: String = "确认",
    dismissOnMaskClick: Boolean = true,
    horizontalMargin: Float = 24f,
    maxPanelWidth: Float = 0f,
    maskColor: Color = Color(0x80000000),
    panelBackgroundColor: Color = Color(0xFF2C2C2C),
    titleColor: Color = Color.WHITE,
    messageColor: Color = Color(255, 255, 255, 0.6f),
    cancelButtonBackgroundColor: Color = Color(0x1FFFFFFF),
    cancelTextColor: Color = Color(255, 255, 255, 0.8f),
    confirmButtonBackgroundColor: Color = Color.WHITE,
    confirmTextColor: Color = Color(0xFF111111),
    onDismiss: () -> Unit = {},
    onCancel: () -> Unit = onDismiss,
    onConfirm: () -> Unit,
) {
    AlertDialog {
        attr {
            // visible is read here on each evaluation of this attr block. Neither button nor any
            // dismiss path sets it, so the caller must change the state it reads.
            showAlert(visible())
            actionButtons(cancelText, confirmText)
            inWindow(true)
            customBackgroundView {
                View {
                    attr {
                        // The mask fills the whole background container and paints maskColor
                        // behind the panel.
                        absolutePositionAllZero()
                        backgroundColor(maskColor)
                    }
                }
            }
            customContentView {
                ConfirmAlertDialogContent(
                    title = title,
                    message = message,
                    cancelText = cancelText,
                    confirmText = confirmText,
                    panelBackgroundColor = panelBackgroundColor,
                    titleColor = titleColor,
                    messageColor = messageColor,
                    cancelButtonBackgroundColor = cancelButtonBackgroundColor,
                    cancelTextColor = cancelTextColor,
                    confirmButtonBackgroundColor = confirmButtonBackgroundColor,
                    confirmTextColor = confirmTextColor,
                    horizontalMargin = horizontalMargin,
                    maxPanelWidth = maxPanelWidth,
                    onCancel = onCancel,
                    onConfirm = onConfirm,
                )
            }
        }
        event {
            // A tap on the mask reaches onDismiss only when dismissOnMaskClick is true. Otherwise
            // the tap is ignored.
            clickBackgroundMask {
                if (dismissOnMaskClick) {
                    onDismiss()
                }
            }
            // willDismiss is not gated by dismissOnMaskClick, so onDismiss runs whenever the
            // dialog reports it is about to close.
            willDismiss {
                onDismiss()
            }
        }
    }
}

private fun ViewContainer<*, *>.ConfirmAlertDialogContent(
    title: String,
    message: String,
    cancelText: String,
    confirmText: String,
    panelBackgroundColor: Color,
    titleColor: Color,
    messageColor: Color,
    cancelButtonBackgroundColor: Color,
    cancelTextColor: Color,
    confirmButtonBackgroundColor: Color,
    confirmTextColor: Color,
    horizontalMargin: Float,
    maxPanelWidth: Float,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
) {
    // The panel width comes from the page width minus both side margins. Example: 375 − 24·2 =
    // 327. With maxPanelWidth 400 it stays 327. The content width is then 327 − 48 = 279, and each
    // button is (279 − 8) / 2 = 135.5.
    val pageWidth = pager.pageData.pageViewWidth
    // The width is clamped at zero so a margin wider than half the page cannot yield a negative
    // width.
    val availableWidth = (pageWidth - horizontalMargin * 2).coerceAtLeast(0f)
    val panelWidth =
        if (maxPanelWidth > 0f) {
            // A maxPanelWidth of zero or less means no cap. A positive value only shrinks the
            // panel and never widens it past the available width.
            availableWidth.coerceAtMost(maxPanelWidth)
        } else {
            availableWidth
        }
    // 48 is the panel's left plus right padding (24 each) set in padding below. Changing that
    // padding requires changing this constant.
    val contentWidth = (panelWidth - 48f).coerceAtLeast(0f)
    // 8 matches the cancel button's rightMargin, so the two buttons plus the gap exactly fill
    // contentWidth.
    val buttonWidth = (contentWidth - 8f) / 2f

    View {
        attr {
            width(panelWidth)
            padding(24f, 24f, 20f, 24f)
            flexDirectionColumn()
            alignItemsCenter()
            borderRadius(12f)
            backgroundColor(panelBackgroundColor)
        }

        Text {
            attr {
                width(contentWidth)
                text(title)
                fontFamily("PingFang SC")
                fontSize(17f)
                lineHeight(23.8f)
                fontWeightMedium()
                color(titleColor)
                textAlignCenter()
            }
        }

        // A blank or whitespace-only message drops the whole Text, including its 8-point top
        // margin, so the title sits directly above the buttons.
        if (message.isNotBlank()) {
            Text {
                attr {
                    width(contentWidth)
                    marginTop(8f)
                    text(message)
                    fontFamily("PingFang SC")
                    fontSize(15f)
                    lineHeight(21.75f)
                    color(messageColor)
                    textAlignCenter()
                }
            }
        }

        View {
            attr {
                width(contentWidth)
                marginTop(24f)
                flexDirectionRow()
                alignItemsCenter()
            }

            // Cancel comes first, on the left, and carries the 8-point gap as its right margin.
            ConfirmAlertDialogButton(
                buttonWidth = buttonWidth,
                label = cancelText,
                textColor = cancelTextColor,
                backgroundColor = cancelButtonBackgroundColor,
                rightMargin = 8f,
                onClick = onCancel,
            )
            ConfirmAlertDialogButton(
                buttonWidth = buttonWidth,
                label = confirmText,
                textColor = confirmTextColor,
                backgroundColor = confirmButtonBackgroundColor,
                bold = true,
                onClick = onConfirm,
            )
        }
    }
}

/**
 * Each button is a fixed 44-point-tall box with rounded corners and a click handler on the outer
 * view. The visible layers are drawn inside it.
 */
private fun ViewContainer<*, *>.ConfirmAlertDialogButton(
    buttonWidth: Float,
    label: String,
    textColor: Color,
    backgroundColor: Color,
    rightMargin: Float = 0f,
    bold: Boolean = false,
    onClick: () -> Unit,
) {
    View {
        attr {
            width(buttonWidth)
            height(44f)
            borderRadius(12f)
            // overflow clips the children to the 12-point rounded corners.
            overflow(true)
            alignItemsCenter()
            justifyContentCenter()
            // A margin is applied only when positive, so the confirm button, with the default 0,
            // gets none.
            if (rightMargin > 0f) {
                marginRight(rightMargin)
            }
        }
        event {
            click {
                onClick()
            }
        }
        // The background layer is added first. The label layer below gets zIndex 1 so it stays
        // above it.
        PreviewHighlightButtonBackgroundOverlay(
            buttonWidth,
            44f,
            12f,
            backgroundColor,
        )
        // The label layer is absolutely pinned to all four edges, so it overlaps the background
        // instead of following it in the flex flow.
        View {
            attr {
                positionAbsolute()
                left(0f)
                right(0f)
                top(0f)
                bottom(0f)
                zIndex(1)
                alignItemsCenter()
                justifyContentCenter()
            }
            Text {
                attr {
                    text(label)
                    fontFamily("PingFang SC")
                    fontSize(15f)
                    lineHeight(21.75f)
                    // Only the confirm button passes bold = true, so only its label uses the
                    // medium weight.
                    if (bold) {
                        fontWeightMedium()
                    }
                    color(textColor)
                    textAlignCenter()
                }
            }
        }
    }
}
