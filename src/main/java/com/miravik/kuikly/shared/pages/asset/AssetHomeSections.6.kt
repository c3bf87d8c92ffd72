package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.components.common.NineGridImage
import com.miravik.kuikly.shared.model.AssetHomeTabState
import com.miravik.kuikly.shared.model.AssetItemStatus
import com.miravik.kuikly.shared.model.AssetItemUiModel
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.ImageUri
import com.tencent.kuikly.core.directives.ConditionView
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.views.DivAttr
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.TextView
import com.tencent.kuikly.core.views.View

/**
 * Width is passed as a lambda, so it is read each time an attr block runs rather than fixed when
 * the context is created.
 */
internal data class AssetHomeMediaSectionContext(
    val pageViewWidth: () -> Float,
    val itemLabel: (AssetItemUiModel) -> String,
    val handleItemTap: (AssetItemUiModel) -> Unit
)

internal fun DivView.loadingContainerAttr(
    context: AssetHomeMediaSectionContext,
    attr: DivAttr
) {
    /**
     * Subtracts 32 for the horizontal margins and clamps to at least 1 so a narrow or zero page
     * width never yields a non-positive width: 375 gives 343, and 20 gives 1.
     */
    attr.width((context.pageViewWidth() - 32f).coerceAtLeast(1f))
    attr.padding(
        top = 12f,
        bottom = 24f
    )
    attr.alignItemsCenter()
    attr.justifyContentCenter()
}

internal fun DivView.loadingTextView(view: TextView) {
    view.attr {
        text("加载中...")
        fontSize(12f)
        color(Color(0x66FFFFFF)) // 40%
    }
}

internal fun DivView.endOfListBranch(
    context: AssetHomeMediaSectionContext,
    branch: ConditionView
) {
    branch.View {
        attr {
            width((context.pageViewWidth() - 32f).coerceAtLeast(1f))
            padding(
                top = 20f,
                bottom = 40f
            )
            alignItemsCenter()
            justifyContentCenter()
        }
        Text {
            attr {
                text("- 没有更多内容了 -")
                fontSize(12f)
                color(Color(0x66FFFFFF)) // 40%
                textAlignCenter()
            }
        }
    }
}

internal fun ViewContainer<*, *>.renderMediaCard(
    context: AssetHomeMediaSectionContext,
    state: AssetHomeTabState,
    model: AssetItemUiModel,
    width: Float,
    height: Float,
    autoPlayEnabled: () -> Boolean
) {
    View {
        attr {
            // Successful nine-grid cards use the darker 0xFF111111 so the card matches the
            // square's fallback background. Every other card uses 0xFF1D1D1D.
            val keepBrandBlack = model.status == AssetItemStatus.SUCCESS && isNineGridItem(model)
            width(width)
            height(height)
            borderRadius(2f)
            overflow(true)
            backgroundColor(
                if (keepBrandBlack) {
                    Color(0xFF111111)
                } else {
                    Color(0xFF1D1D1D)
                }
            )
        }
        event {
            // The tap is forwarded for every status, including generating and failed.
            click {
                context.handleItemTap(model)
            }
        }
        when (model.status) {
            AssetItemStatus.GENERATING -> {
                renderGeneratingMediaOverlay(
                    container = this,
                    width = width,
                    height = height,
                    label = context.itemLabel(model),
                    autoPlayEnabled = {
                        autoPlayEnabled() && state.shouldAutoPlayGeneratingAnimation(model, 9)
                    }
                )
            }
            AssetItemStatus.FAILED -> {
                View {
                    attr {
                        width(width)
                        height(height)
                        backgroundColor(Color(0xFF1D1D1D))
                        alignItemsCenter()
                        justifyContentCenter()
                    }
                    Image {
                        attr {
                            width(40f)
                            height(40f)
                            src(ImageUri.commonAssets("asset_home_failed.png"))
                        }
                    }
                    Text {
                        attr {
                            marginTop(8f)
                            // Leaves 8 on each side for the label and clamps to at least 1 for
                            // very narrow cards.
                            width((width - 16f).coerceAtLeast(1f))
                            text(context.itemLabel(model))
                            fontSize(12f)
                            lineHeight(18f)
                            color(Color(0x66FFFFFF)) // 40%
                            textAlignCenter()
                        }
                    }
                }
            }
            AssetItemStatus.SUCCESS -> {
                val isNineGridItem = isNineGridItem(model)
                val nineGridComposedThumbnailUrl = nineGridComposedImageUrl(model)
                val nineGridSourceImageUrls = nineGridSourceImageUrls(model)
                // A non-blank composed nine-grid URL takes priority over thumbnailUrl. A blank one
                // falls back to thumbnailUrl, which may also be blank.
                val displayThumbnailUrl = if (nineGridComposedThumbnailUrl.isBlank()) {
                    model.thumbnailUrl
                } else {
                    nineGridComposedThumbnailUrl
                }
                // This branch runs only for a nine-grid item with no composed image yet but at
                // least one source URL. Once a composed URL arrives, the else-if below draws it as
                // a single image instead.
                if (
                    isNineGridItem &&
                    nineGridComposedThumbnailUrl.isBlank() &&
                    nineGridSourceImageUrls.isNotEmpty()
                ) {
                    // 尚无合成图时，在卡片内垂直居中的正方形区域里按九宫格展示源图
                    View {
                        attr {
                            positionAbsolute()
                            left(0f)
                            // Centres a square whose side is the card width: height 300 and width
                            // 200 give top 50. When height is less than width the offset goes
                            // negative, and the card's overflow(true) clips the square.
                            top((height - width) / 2f)
                            width(width)
                            height(width)
                            borderRadius(2f)
                            overflow(true)
                            backgroundColor(Color(0xFF111111)) // 未返回图片前兜底背景
                        }
                        NineGridImage {
                            attr {
                                width(width)
                                height(width)
                                setImageUrls(nineGridSourceImageUrls)
                                setTargetEdge(width)
                                setCornerRadius(2f)
                                setCellGap(1f)
                                setBackgroundColor(0xFF111111)
                                setEnableLoadEvents(true)
                            }
                            event {
                                onLoadSuccess { params ->
                                    val successImageUrl = model.thumbnailUrl.ifBlank { params.src }
                                    state.markSuccessThumbnailLoaded(model, successImageUrl)
                                }
                                onLoadFailure { params ->
                                    val failedImageUrl = model.thumbnailUrl.ifBlank { params.src }
                                    state.markSuccessThumbnailLoadFailed(model, failedImageUrl)
                                }
                            }
                        }
                    }
                } else if (displayThumbnailUrl.isNotBlank()) {
                    if (isNineGridItem) {
                        View {
                            attr {
                                positionAbsolute()
                                left(0f)
                                top((height - width) / 2f)
                                width(width)
                                height(width)
                                borderRadius(2f)
                                overflow(true)
                                backgroundColor(Color(0xFF111111)) // 未返回图片前兜底背景
                            }
                            Image {
                                attr {
                                    applyThumbnailImageAttr(width, displayThumbnailUrl, this)
                                }
                                event {
                                    bindThumbnailImageEvent(state, model, this)
                                }
                            }
                        }
                    } else {
                        Image {
                            renderThumbnailImage(width, height, displayThumbnailUrl, state, model, this)
                        }
                    }
                } else if (model.type == "video") {
                    renderPendingPreviewPlaceholder(
                        container = this,
                        width = width,
                        height = height
                    )
                } else {
                    View {
                        renderPlaceholderView(width, height, this)
                    }
                }
                // The badge is added after the preview content, so it sits later in the card's
                // child order.
                if (model.type == "video") {
                    View {
                        renderVideoBadge(this)
                    }
                }
                // vif re-evaluates the condition, so the overlay is added or removed as the tab
                // state changes without rebuilding the card.
                vif({
                    state.shouldKeepGeneratingOverlay(model)
                }) {
                    renderKeepGeneratingOverlay(
                        width,
                        height,
                        autoPlayEnabled,
                        state,
                        model,
                        this
                    )
                }
            }
        }
    }
}
