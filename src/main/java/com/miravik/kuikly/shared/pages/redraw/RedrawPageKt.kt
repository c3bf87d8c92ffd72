/*
 * Builds the parts of the redraw page as extension functions on a view container, each reading
 * state from page.vm and sending taps, text and layout changes back to it. The image layer works
 * in two steps: an empty view is laid out between the top offset and the bottom bar, and its frame
 * is stored through updateImageFrame. A second view is then drawn from vm.imageFrame. The bottom
 * bar shows a delete target while a marker is dragged, and the two action buttons otherwise. The
 * edit overlay appears only while editingMarkerId is set. redrawBubbleWidth estimates a bubble
 * width from its text.
 */
package com.miravik.kuikly.shared.pages.redraw

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.Rotate
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.ImageUri
import com.tencent.kuikly.core.base.event.layoutFrameDidChange
import com.tencent.kuikly.core.directives.velse
import com.tencent.kuikly.core.directives.vforIndex
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.views.ActionSheet
import com.tencent.kuikly.core.views.Blur
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.Input
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

/**
 * Places a full-width band 160 tall, starting 208 below topHeight(), at zIndex 10. This keeps it
 * under the top bar (40) and the bottom bar (35).
 */
internal fun ViewContainer<*, *>.renderUploadEntry(page: RedrawPage) {
    View {
        attr {
            positionAbsolute()
            left(0f)
            right(0f)
            top(page.vm.topHeight() + 208f)
            height(160f)
            zIndex(10)
            alignItemsCenter()
        }

        View {
            attr {
                width(160f)
                height(160f)
                // While an upload runs the image drops to 0.6 opacity. The click handler stays the
                // same in both states.
                opacity(if (page.vm.isUploadingRedrawImage) 0.6f else 1f)
            }
            event { click { page.vm.openImagePickerActionSheet() } }

            Image {
                attr {
                    width(160f)
                    height(160f)
                    src(ImageUri.commonAssets("redraw_page/redraw_upload_image.png"))
                    resizeStretch()
                }
            }
        }
    }
}

internal fun ViewContainer<*, *>.renderMarkers(page: RedrawPage) {
    // The list is passed as a lambda so the loop can track vm.markers. Each marker gets its own
    // wrapper View.
    vforIndex({ page.vm.markers }) { marker, _, _ ->
        View { renderMarkerItem(page, marker) }
    }
}

private fun DivView.renderMarkerItem(page: RedrawPage, marker: RedrawMarker) {
    // The value built from page and marker is invoked on this DivView, so the marker's content is
    // built inside the wrapper.
    MarkerItem(page, marker)(this)
}

internal fun ViewContainer<*, *>.renderRedrawImagePickerActionSheet(page: RedrawPage) {
    ActionSheet {
        attr {
            showActionSheet(page.vm.showImagePickerActionSheet)
            actionButtons("取消", "从相册选择", "拍照")
            inWindow(true)
        }
        event {
            // The sheet is dismissed before any branch runs. Index 1 goes to the album picker and
            // index 2 to the camera. Index 0 and any other index only close the sheet.
            clickActionButton { index ->
                page.vm.dismissImagePickerActionSheet()
                when (index) {
                    1 -> page.vm.pickSourceImageFromAlbum()
                    2 -> page.vm.pickSourceImageFromCamera()
                    else -> {}
                }
            }
            // Tapping outside the buttons closes the sheet without picking anything.
            clickBackgroundMask { page.vm.dismissImagePickerActionSheet() }
        }
    }
}

internal fun ViewContainer<*, *>.renderImageLayer(page: RedrawPage) {
    // Both values are read once per render, so the measuring view and its layout callback use the
    // same top.
    val imageTop = page.vm.imageTop()
    val bottomBarHeight = page.vm.bottomBarHeight()

    // This view has no content and is used only for measuring. It is inset 22 on each side and
    // ends bottomBarHeight above the bottom. On a 390-wide page it reports width 346. Left and top
    // are sent as the fixed 22 and imageTop, not read from the frame.
    View {
        attr {
            positionAbsolute()
            left(22f)
            right(22f)
            top(imageTop)
            bottom(bottomBarHeight)
        }
        event {
            layoutFrameDidChange { frame ->
                page.vm.updateImageFrame(
                    left = 22f,
                    top = imageTop,
                    width = frame.width,
                    height = frame.height,
                )
            }
        }
    }

    // The visible frame takes its position and size from vm.imageFrame. It only matches the
    // measured area after updateImageFrame has run.
    View {
        attr {
            positionAbsolute()
            left(page.vm.imageFrame.left)
            top(page.vm.imageFrame.top)
            width(page.vm.imageFrame.width)
            height(page.vm.imageFrame.height)
            borderRadius(4f)
            // Clipping keeps the image inside the 4-radius corners.
            overflow(true)
            backgroundColor(Color(0xFF202020))
        }

        Image {
            attr {
                positionAbsolute()
                left(0f)
                top(0f)
                right(0f)
                bottom(0f)
                src(page.vm.imageSource())
                // Contain scaling fits the whole image inside the frame, and the 0x202020
                // background fills the leftover space.
                resizeContain()
                // The image fades to 0.3 while a marker is being edited, which puts the focus on
                // the edit overlay.
                opacity(if (page.vm.editingMarkerId == null) 1f else 0.3f)
            }
        }
    }
}

internal fun ViewContainer<*, *>.renderTopBar(page: RedrawPage) {
    val statusBarHeight = page.vm.statusBarHeight()

    View {
        attr {
            positionAbsolute()
            left(0f)
            top(0f)
            right(0f)
            height(page.vm.topHeight())
            // zIndex 40 puts the bar above the upload entry and the bottom bar, but below the edit
            // overlay at 50.
            zIndex(40)
            backgroundLinearGradient(
                direction = Direction.TO_BOTTOM,
                ColorStop(Color(0x66111111), 0f),
                ColorStop(Color(0x00111111), 1f),
            )
        }

        View {
            // If the reported status bar height is zero or negative, a 44 spacer is used instead.
            attr { height(if (statusBarHeight > 0f) statusBarHeight else 44f) }
        }

        View {
            attr {
                height(48f)
                flexDirectionRow()
                alignItemsCenter()
                justifyContentCenter()
                padding(left = 16f, right = 16f)
            }

            // The close button is positioned absolutely at left 4, so it does not shift the title.
            // The title stays centered in the row.
            View {
                attr {
                    positionAbsolute()
                    left(4f)
                    top(0f)
                    width(48f)
                    height(48f)
                    alignItemsCenter()
                    justifyContentCenter()
                }
                event { click { page.vm.handleCloseClick() } }

                Image {
                    attr {
                        width(16f)
                        height(16f)
                        src(ImageUri.commonAssets("redraw_page/redraw_close_icon.png"))
                        resizeContain()
                    }
                }
            }

            Text {
                attr {
                    text("局部修改")
                    fontSize(17f)
                    lineHeight(23.8f)
                    fontWeightMedium()
                    color(Color(0xCCFFFFFF))
                    lines(1)
                }
            }
        }
    }
}

internal fun ViewContainer<*, *>.renderBottomBar(page: RedrawPage) {
    // The bar is pinned to the bottom. Its height comes from the same bottomBarHeight() that the
    // image layer uses as its bottom inset.
    View {
        attr {
            positionAbsolute()
            left(0f)
            right(0f)
            bottom(0f)
            height(page.vm.bottomBarHeight())
            zIndex(35)
            backgroundColor(Color(0xFF111111))
            alignItemsCenter()
            justifyContentCenter()
            padding(16f, 16f, page.vm.bottomBarBottomPadding(), 16f)
        }

        // While any marker is dragged, the whole bar becomes the delete target. When the drag
        // ends, velse brings the action buttons back.
        vif({ page.vm.draggingMarkerId != null }) {
            renderDeleteButton(page)
        }

        velse {
            View {
                attr {
                    flexDirectionRow()
                    // Subtracts 32, or 16 per side. On a 390-wide page the row is 358 wide, and
                    // the two flex(1) buttons split it around the 8 margin into 175 each.
                    width(page.vm.pageViewWidth() - 32f)
                    height(44f)
                }

                renderActionButton(
                    label = "标记",
                    iconName = "redraw_add_icon.png",
                    iconSize = 12.3f,
                    primary = false,
                    enabled = { page.vm.canRequestAddMarker() },
                    rightMargin = 8f,
                ) {
                    page.vm.requestAddMarker()
                }

                renderActionButton(
                    label = "立即生成",
                    iconName = "redraw_generate_icon.png",
                    iconSize = 15f,
                    primary = true,
                    enabled = { page.vm.canGenerate() },
                    rightMargin = 0f,
                ) {
                    page.vm.handleGenerateClick()
                }
            }
        }
    }
}

internal fun ViewContainer<*, *>.renderEditOverlay(page: RedrawPage) {
    // The overlay covers everything below the top bar. At zIndex 50 it sits above every other
    // layer in this file.
    vif({ page.vm.editingMarkerId != null }) {
        View {
            attr {
                positionAbsolute()
                left(0f)
                top(page.vm.topHeight())
                right(0f)
                bottom(0f)
                zIndex(50)
            }

            // The transparent full-size view catches taps outside the input row, and any such tap
            // ends editing.
            View {
                attr {
                    positionAbsolute()
                    left(0f)
                    top(0f)
                    right(0f)
                    bottom(0f)
                    backgroundColor(Color.TRANSPARENT)
                }
                event { click { page.vm.closeEditOverlay() } }
            }

            View {
                attr {
                    positionAbsolute()
                    left(16f)
                    right(16f)
                    top(182f)
                    height(44f)
                    flexDirectionRow()
                    alignItemsCenter()
                }
                event { click { /* Keep overlay open. */ } }

                Input {
                    ref {
                        // Hands the Input view to the page so page code can reach the field
                        // directly.
                        page.setEditInputRef(it)
                    }
                    attr {
                        flex(1f)
                        height(44f)
                        text(page.vm.draftText)
                        placeholder("描述如何修改标记点")
                        placeholderColor(Color(0x4DFFFFFF))
                        color(Color(0xFFFFFFFF))
                        tintColor(Color.WHITE)
                        fontSize(20f)
                        // lineHeight is set by key through the generic with(...) call, not through
                        // a typed setter.
                        with("lineHeight", 28f)
                        returnKeyTypeDone()
                        backgroundColor(Color.TRANSPARENT)
                    }
                    event {
                        // Each change is stored as the draft. text(page.vm.draftText) then
                        // reflects the stored value back into the field.
                        textDidChange(true) { event -> page.vm.updateDraftText(event.text) }
                        // The return key and losing focus are handled apart: return closes the
                        // overlay, while blur goes to handleEditInputBlur.
                        inputReturn { page.vm.closeEditOverlay() }
                        inputBlur { page.vm.handleEditInputBlur() }
                        // The keyboard height is passed to the view model on each change.
                        keyboardHeightChange { event -> page.vm.handleEditKeyboardHeight(event.height) }
                    }
                }
            }
        }
    }
}

/**
 * Draws one flex(1) button of the bottom row. primary picks the filled white style, and the other
 * style is translucent with corner images.
 */
private fun ViewContainer<*, *>.renderActionButton(
    label: String,
    iconName: String,
    iconSize: Float,
    primary: Boolean,
    enabled: () -> Boolean,
    rightMargin: Float,
    onClick: () -> Unit,
) {
    View {
        attr {
            // isEnabled only sets the opacity. A disabled button still takes clicks, but the
            // handler checks enabled() again, so onClick never runs while it returns false.
            val isEnabled = enabled()
            flex(1f)
            height(44f)
            // The margin is applied only when positive, so the last button, with 0, adds no gap.
            if (rightMargin > 0f) {
                marginRight(rightMargin)
            }
            borderRadius(12f)
            overflow(true)
            backgroundColor(if (primary) Color.WHITE else Color(255, 255, 255, 0.12f))
            opacity(if (isEnabled) 1f else 0.3f)
            alignItemsCenter()
            justifyContentCenter()
        }
        event { click { if (enabled()) onClick() } }

        // Only the non-primary button gets the two 44x44 corner pieces, at top-left and
        // bottom-right. The right piece is rotated 180 degrees.
        if (!primary) {
            Image {
                attr {
                    positionAbsolute()
                    left(0f)
                    top(0f)
                    width(44f)
                    height(44f)
                    src(ImageUri.commonAssets("redraw_page/redraw_button_border_left.png"))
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
                    src(ImageUri.commonAssets("redraw_page/redraw_button_border_right.png"))
                    resizeContain()
                    transform(Rotate(180f))
                }
            }
        }

        View {
            attr {
                // zIndex 2 keeps the icon and label above the corner images.
                zIndex(2)
                height(44f)
                flexDirectionRow()
                alignItemsCenter()
                justifyContentCenter()
                padding(11f, 16f, 11f, 16f)
            }

            // The icon sits in a fixed 18x18 box, so icons of size 12.3 and 15 still start the
            // label at the same offset.
            View {
                attr {
                    width(18f)
                    height(18f)
                    marginRight(4f)
                    alignItemsCenter()
                    justifyContentCenter()
                }

                Image {
                    attr {
                        width(iconSize)
                        height(iconSize)
                        src(ImageUri.commonAssets("redraw_page/$iconName"))
                        resizeContain()
                    }
                }
            }

            Text {
                attr {
                    text(label)
                    fontSize(15f)
                    lineHeight(21.75f)
                    if (primary) {
                        fontWeightMedium()
                    }
                    color(if (primary) Color(0xFF111111) else Color(0xCCFFFFFF))
                    lines(1)
                }
            }
        }
    }
}

/**
 * Every style here depends on dragHoverDeleteTarget. The button goes from a dark 0x303030 block to
 * a blurred near-white one while a dragged marker is over it.
 */
private fun ViewContainer<*, *>.renderDeleteButton(page: RedrawPage) {
    View {
        attr {
            height(44f)
            borderRadius(12f)
            // The background turns transparent while hovering, so the Blur layer below sets the
            // color instead.
            backgroundColor(if (page.vm.dragHoverDeleteTarget) Color.TRANSPARENT else Color(0xFF303030))
            overflow(true)
            flexDirectionRow()
            alignItemsCenter()
            justifyContentCenter()
            padding(11f, 16f, 11f, 16f)
        }

        vif({ page.vm.dragHoverDeleteTarget }) {
            Blur {
                attr {
                    positionAbsolute()
                    left(0f)
                    top(0f)
                    right(0f)
                    bottom(0f)
                    blurRadius(12.5f)
                    backgroundColor(Color.WHITE.opacity(0.96f))
                }
            }
        }

        View {
            attr {
                page.vm.dragHoverDeleteTarget
                // zIndex 1 keeps the icon and text above the Blur layer.
                zIndex(1)
                flexDirectionRow()
                alignItemsCenter()
                justifyContentCenter()
            }

            View {
                attr {
                    width(18f)
                    height(18f)
                    marginRight(4f)
                    alignItemsCenter()
                    justifyContentCenter()
                }

                Image {
                    attr {
                        val hovering = page.vm.dragHoverDeleteTarget
                        src(ImageUri.commonAssets("asset_preview_delete.png"))
                        width(18f)
                        height(18f)
                        resizeContain()
                        // The tint switches to dark 0x111111 on the light hover background, and to
                        // 80% white otherwise.
                        tintColor(if (hovering) Color(0xFF111111) else Color.WHITE.opacity(0.8f))
                    }
                }
            }

            Text {
                attr {
                    val hovering = page.vm.dragHoverDeleteTarget
                    // The prompt text changes when the marker is over the target, telling the user
                    // that releasing will delete it.
                    text(if (hovering) "松手后即可删除" else "拖动到此处删除")
                    fontSize(15f)
                    lineHeight(21.75f)
                    color(if (hovering) Color(0xFF111111) else Color.WHITE.opacity(0.8f))
                    if (hovering) {
                        fontWeightMedium()
                    }
                    lines(1)
                }
            }
        }
    }
}

/**
 * Gives a bubble width from an estimated column count of the text. At rest it uses 12 per column,
 * 16 padding and a width of 44..136. While dragging, all of these are halved: 6, 8 and 24..68. Ten
 * full-width characters reach exactly the max: 10 * 12 + 16 = 136, or 10 * 6 + 8 = 68.
 */
internal fun redrawBubbleWidth(text: String, isDragging: Boolean): Float {
    val unitChar = if (isDragging) 6f else 12f
    val horizontalPadding = if (isDragging) 8f else 16f
    val minWidth = if (isDragging) 24f else 44f
    val maxWidth = if (isDragging) 68f else 136f

    // Checks run in order. Every ASCII character, including an ASCII space, counts 0.58. The 0.33
    // weight applies only to non-ASCII whitespace. All other characters count 1.0.
    val totalColumns = text.fold(0.0) { acc, char ->
        acc + when {
            char.code <= 0x7F -> 0.58
            char.isWhitespace() -> 0.33
            else -> 1.0
        }
    }

    // Examples: "Hi" gives 1.16 columns, 1.16*12+16 = 29.92, raised to 44. Empty text gives 16,
    // also raised to 44. Twenty ASCII characters give 11.6 columns, 155.2 capped at 136, or while
    // dragging 77.6 capped at 68.
    return (totalColumns.toFloat() * unitChar + horizontalPadding).coerceIn(minWidth, maxWidth)
}
