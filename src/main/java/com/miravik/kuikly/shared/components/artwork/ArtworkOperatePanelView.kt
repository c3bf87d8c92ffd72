/*
 * Shows a bottom action sheet with a title and two buttons, delete and edit, over a dimmed
 * full-screen mask. Whether the sheet is shown comes from the attr's showActionSheet lambda.
 * Button taps and mask taps are passed out as onDeleteClick, onEditClick and onClose. The view
 * keeps no open or closed state itself, so closing it is up to the host.
 * ArtworkOperatePanelContent lays out the sheet body and ArtworkOperateActionButton builds each
 * button.
 */
package com.miravik.kuikly.shared.components.artwork

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ComposeView
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.views.ActionSheet
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.ImageUri
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.Text

class ArtworkOperatePanelView : ComposeView<ArtworkOperatePanelViewAttr, ArtworkOperatePanelViewEvent>() {
    override fun createEvent(): ArtworkOperatePanelViewEvent = ArtworkOperatePanelViewEvent()

    override fun createAttr(): ArtworkOperatePanelViewAttr = ArtworkOperatePanelViewAttr()

    override fun body(): ViewBuilder {
        // Alias so the nested ActionSheet blocks can reach this view's attr and event.
        val ctx = this
        return {
            ActionSheet {
                attr {
                    // Calls the host lambda here, and its default returns false, so the sheet
                    // stays hidden unless the host supplies one.
                    showActionSheet(ctx.attr.showActionSheet())
                    inWindow(true)
                    // Replaces the sheet's background with a view that covers the whole screen.
                    customBackgroundView {
                        View {
                            attr {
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
                        ArtworkOperatePanelContent(
                            title = ctx.attr.title,
                            onDelete = {
                                ctx.event.onDeleteClick?.invoke()
                            },
                            onEdit = {
                                ctx.event.onEditClick?.invoke()
                            }
                        )
                    }
                }
                event {
                    // A mask tap only notifies the host, which must turn showActionSheet false to
                    // hide the sheet.
                    clickBackgroundMask {
                        ctx.event.onClose?.invoke()
                    }
                }
            }
        }
    }
}

/**
 * Lays out the fixed-height sheet body using the page width from pageData.
 */
internal fun ViewContainer<*, *>.ArtworkOperatePanelContent(
    title: String,
    onDelete: () -> Unit,
    onEdit: () -> Unit
) {
    val pageViewWidth = pager.pageData.pageViewWidth
    // The 32 is the two 16 side paddings and the 8 is the gap after the first button. For example,
    // a 375 width gives (375 - 32 - 8) / 2 = 167.5 for each button.
    val buttonWidth = (pageViewWidth - 32f - 8f) / 2f

    View {
        attr {
            width(pageViewWidth)
        }
        View {
            attr {
                width(pageViewWidth)
                height(136f)
                padding(16f, 16f, 16f, 16f)
                flexDirectionColumn()
                justifyContentFlexStart()
                alignItemsCenter()
                borderRadius(12f, 12f, 0f, 0f)
                backgroundColor(Color(0xFF1E1E1E))
            }
            Text {
                attr {
                    text(title)
                    fontSize(15f)
                    color(Color(255, 255, 255, 0.8f))
                    marginBottom(12f)
                }
            }
            View {
                attr {
                    // The row width equals the padded inner width, so the two buttons plus their
                    // gap fill it exactly.
                    width(pageViewWidth - 32f)
                    height(44f)
                    flexDirectionRow()
                }
                // The delete button is first and carries the 8 gap as its right margin.
                ArtworkOperateActionButton(
                    width = buttonWidth,
                    iconUrl = "artwork_detail_delete.png",
                    text = "删除",
                    rightMargin = 8f,
                    showBorder = true,
                    onClickHandler = onDelete
                )
                ArtworkOperateActionButton(
                    width = buttonWidth,
                    iconUrl = "artwork_detail_edit.png",
                    text = "编辑作品",
                    rightMargin = 0f,
                    showBorder = true,
                    onClickHandler = onEdit
                )
            }
        }
    }
}

/**
 * Builds one rounded 44-tall button with an optional corner decoration, an icon and a label.
 * Tapping anywhere on it calls the handler.
 */
private fun ViewContainer<*, *>.ArtworkOperateActionButton(
    width: Float,
    iconUrl: String,
    text: String,
    rightMargin: Float,
    showBorder: Boolean,
    onClickHandler: () -> Unit
) {
    View {
        attr {
            width(width)
            flexDirectionRow()
            alignItemsCenter()
            justifyContentCenter()
            height(44f)
            borderRadius(12f)
            overflow(true)
            backgroundColor(Color(255, 255, 255, 0.12f))
            // A zero margin is skipped, so the last button adds no trailing space.
            if (rightMargin > 0f) {
                marginRight(rightMargin)
            }
        }
        event {
            click {
                onClickHandler()
            }
        }
        // Decorative corner borders on the top-left and bottom-right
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
        // zIndex 1 keeps the icon and label above the absolutely positioned border images.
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
                    src(ImageUri.commonAssets(iconUrl))
                    width(18f)
                    height(18f)
                    marginRight(8f)
                }
            }
            Text {
                attr {
                    this.text(text)
                    fontSize(15f)
                    color(Color(255, 255, 255, 0.85f))
                }
            }
        }
    }
}

/**
 * Creates a panel, adds it as a child and runs the caller's init on it.
 */
fun ViewContainer<*, *>.ArtworkOperatePanel(init: ArtworkOperatePanelView.() -> Unit) {
    addChild(ArtworkOperatePanelView(), init)
}
