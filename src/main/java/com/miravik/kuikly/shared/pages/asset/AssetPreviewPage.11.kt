package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.base.BasePager
import com.miravik.kuikly.shared.components.common.ReferencePreviewImage
import com.miravik.kuikly.shared.model.AssetItemStatus
import com.miravik.kuikly.shared.model.AssetItemUiModel
import com.tencent.kuikly.core.base.Animation
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.coroutines.launch
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.ScrollerAttr
import com.tencent.kuikly.core.views.ScrollerEvent
import com.tencent.kuikly.core.views.ScrollerView
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

class AssetPreviewPage : BasePager() {
    private fun DivView.generationTypeLabel(model: AssetItemUiModel) {
        Text {
            attr {
                text(generationTypeText(model))
                fontSize(12f)
                lineHeight(18f)
                color(Color(255, 255, 255, 0.6f))
            }
        }
    }

    private fun DivView.generateTimeText(model: AssetItemUiModel) {
        Text {
            attr {
                text(formatCreatedTime(model.createdTime))
                fontSize(12f)
                lineHeight(18f)
                color(Color(255, 255, 255, 0.6f))
            }
        }
    }

    private fun DivView.drawerId(model: AssetItemUiModel) {
        Text {
            attr {
                text("ID: ${drawerAssetId(model)}")
                fontSize(12f)
                lineHeight(18f)
                color(Color(255, 255, 255, 0.6f))
            }
        }
    }

    private fun ScrollerView<ScrollerAttr, ScrollerEvent>.drawerScrollerContent(model: AssetItemUiModel) {
        attr {
            flex(1f)
        }
        View { drawerBody(model) }
    }

    private fun DivView.drawerBody(model: AssetItemUiModel) {
        attr {
            // Subtracting 32 leaves 16 on each side of the body.
            width(pager.pageData.pageViewWidth - 32f)
            flexDirectionRow()
            alignItemsFlexStart()
            minHeight(64f)
        }

        val referImageUrl = resolveItemReferImageUrl(model)
        // With a blank URL no thumbnail is added, and the info column (flex 1) takes the whole
        // row.
        if (referImageUrl.isNotBlank()) {
            View { referenceThumbnail(64f, referImageUrl) }
        }
        View { drawerInfo(model) }
    }

    private fun DivView.referenceThumbnail(size: Float, imageUrl: String) {
        attr {
            width(size)
            // The frame is 16 taller than the image. All three layers are absolutely placed 2
            // above the bottom, which leaves free space above the image.
            height(size + 16f)
            marginRight(12f)
            justifyContentCenter()
        }
        ReferencePreviewImage {
            attr {
                positionAbsolute()
                left(0f)
                bottom(2f)
                src(imageUrl)
                size(size, size)
                borderRadius(8f)
            }
        }
        // Declared after the image so it draws over it. It darkens from clear at the top to 0.6
        // black at the bottom, behind the bottom-aligned label.
        View {
            attr {
                positionAbsolute()
                left(0f)
                bottom(2f)
                size(size, size)
                borderRadius(8f)
                backgroundLinearGradient(
                        Direction.TO_BOTTOM,
                        ColorStop(Color(0, 0, 0, 0f), 0f),
                        ColorStop(Color(0, 0, 0, 0.6f), 1f),
                )
            }
        }
        View {
            attr {
                positionAbsolute()
                left(0f)
                bottom(2f)
                size(size, size)
                justifyContentFlexEnd()
                alignItemsCenter()
            }
            Text {
                attr {
                    text("参考图")
                    fontSize(10f)
                    lineHeight(16f)
                    color(Color(255, 255, 255, 0.8f))
                }
            }
        }
    }

    private fun DivView.drawerInfo(model: AssetItemUiModel) {
        attr {
            flex(1f)
        }
        Text {
            attr {
                text(drawerPromptText(model))
                fontSize(15f)
                lineHeight(22f)
                color(Color(255, 255, 255, 0.8f))
            }
        }
    }

    private fun DivView.drawerFooter(model: AssetItemUiModel) {
        attr {
            positionAbsolute()
            left(0f)
            right(0f)
            bottom(0f)
            zIndex(15)
            padding(
                top = 16f,
                right = 16f,
                bottom = 42f,
                left = 16f,
            )
            backgroundColor(Color(0xFF1E1E1E))
            // The footer fades in and out instead of being removed. The animation is keyed on the
            // same flag, so the change runs over AIDE_TIME with easeInOut.
            opacity(if (isInfoDrawerExpanded) 1f else 0f)
            animate(Animation.easeInOut(AIDE_TIME), isInfoDrawerExpanded)
        }
        View { drawerActions(model) }
    }

    private fun DivView.drawerActions(model: AssetItemUiModel) {
        attr {
            flexDirectionRow()
        }
        if (canShowEditAction(model)) {
            PreviewDrawerActionButton(
                iconSrc = "asset_preview_edit.png",
                enabled = !isActionLoading,
                transparentAppearance = useFallbackBlurStyle(model),
                showBorder = true,
                rightMargin = 8f,
            ) {
                // ensureCurrentItem runs at tap time, before the coroutine is launched, so it
                // always completes before editAssetAction starts.
                ensureCurrentItem(model)
                lifecycleScope.launch { editAssetAction() }
            }
        }
        PreviewDrawerActionButton(
            text = primaryActionText(model),
            iconSrc = if (model.status == AssetItemStatus.SUCCESS) {
                "asset_preview_download.png"
            } else {
                null
            },
            enabled = primaryActionEnabled(model),
            rightMargin = 8f,
        ) {
            // Same order as the edit button: ensureCurrentItem runs before primaryAssetAction is
            // launched.
            ensureCurrentItem(model)
            lifecycleScope.launch { primaryAssetAction(model) }
        }
        PreviewDrawerActionButton(
            text = "发布",
            iconSrc = "asset_preview_publish.png",
            primary = true,
            enabled = publishActionEnabled(model),
        ) {
            // Same order again: ensureCurrentItem runs before publishAssetAction is launched.
            ensureCurrentItem(model)
            lifecycleScope.launch { publishAssetAction() }
        }
    }

    companion object {
        private const val AIDE_TIME = 0.24f
        private const val THUMBNAIL_SIZE = 48f
        private const val THUMBNAIL_GAP = 8f
    }

    private fun nineGridThumbnailContentWidth(itemCount: Int): Float {
        // Without this guard, zero items would give 0 * 48 + (-1) * 8 = -8, so empty or negative
        // counts return 0.
        if (itemCount <= 0) {
            return 0f
        }
        // Width of a row of thumbnails: n tiles plus the n - 1 gaps between them, with none after
        // the last. For example, 3 items give 3 * 48 + 2 * 8 = 160.
        return itemCount * THUMBNAIL_SIZE + (itemCount - 1) * THUMBNAIL_GAP
    }
}
