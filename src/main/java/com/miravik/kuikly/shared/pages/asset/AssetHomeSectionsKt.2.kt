package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.components.common.PlayIcon
import com.miravik.kuikly.shared.model.AssetGeneratingAnimationPlaybackConfig
import com.miravik.kuikly.shared.model.AssetHomeTabState
import com.miravik.kuikly.shared.model.AssetItemUiModel
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.ImageUri
import com.tencent.kuikly.core.directives.ConditionView
import com.tencent.kuikly.core.directives.velse
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.PAG
import com.tencent.kuikly.core.views.PAGScaleMode
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

/**
 * Shows the whole image inside a size-by-size square, leaving empty bands rather than cropping.
 */
private fun ViewContainer<*, *>.thumbnailFit(
    size: Float,
    url: String,
    state: AssetHomeTabState,
    model: AssetItemUiModel
) {
    Image {
        attr {
            width(size)
            height(size)
            src(url)
            resizeContain()
        }
        event {
            loadSuccess {
                // Reports under the model's thumbnail URL so load results stay keyed to the model
                // even when the shown url differs; falls back to the loaded source only when that
                // URL is blank.
                state.markSuccessThumbnailLoaded(model, model.thumbnailUrl.ifBlank { it.src })
            }
            loadFailure {
                state.markSuccessThumbnailLoadFailed(model, model.thumbnailUrl.ifBlank { it.src })
            }
        }
    }
}

/**
 * Fills the given box and crops any overflow; load events are reported the same way as in
 * thumbnailFit.
 */
private fun ViewContainer<*, *>.thumbnailCover(
    width: Float,
    height: Float,
    url: String,
    state: AssetHomeTabState,
    model: AssetItemUiModel
) {
    Image {
        attr {
            width(width)
            height(height)
            src(url)
            resizeCover()
        }
        event {
            loadSuccess {
                state.markSuccessThumbnailLoaded(model, model.thumbnailUrl.ifBlank { it.src })
            }
            loadFailure {
                state.markSuccessThumbnailLoadFailed(model, model.thumbnailUrl.ifBlank { it.src })
            }
        }
    }
}

private fun ViewContainer<*, *>.placeholder(width: Float, height: Float) {
    View {
        attr {
            width(width)
            height(height)
            backgroundColor(Color(0x0DFFFFFF))
            alignItemsCenter()
            justifyContentCenter()
        }
        Text {
            attr {
                text("暂无预览")
                fontSize(11f)
                color(Color(0x66FFFFFF))
            }
        }
    }
}

private fun ViewContainer<*, *>.playIconOverlay() {
    View {
        attr {
            positionAbsolute()
            top(8f)
            right(8f)
            width(15f)
            height(15f)
        }
        PlayIcon {}
    }
}

private fun ConditionView.generatingOverlayVif(
    width: Float,
    height: Float,
    shouldShowGeneratingAnimation: () -> Boolean,
    state: AssetHomeTabState,
    model: AssetItemUiModel
) {
    renderGeneratingMediaOverlay(width, height) {
        // The animation needs both the caller's condition and the state's auto-play check; if
        // either fails, the fixed-size spacer is shown instead.
        shouldShowGeneratingAnimation() && state.shouldAutoPlayGeneratingAnimation(model, 9)
    }
}

private fun isNineGridItem(model: AssetItemUiModel): Boolean {
    // A null relation counts as not nine-grid; either a composed asset or a non-empty source list
    // is enough.
    return model.nineGridRelation?.composedAsset != null ||
        !model.nineGridRelation?.sourceAssets.isNullOrEmpty()
}

private fun nineGridComposedImageUrl(model: AssetItemUiModel): String {
    // Prefers the trimmed CDN URL, then the trimmed plain URL; returns an empty string when there
    // is no composed asset or both are blank.
    return model.nineGridRelation
        ?.composedAsset
        ?.let { it.cdnUrl.trim().ifBlank { it.url.trim() } }
        .orEmpty()
}

private fun ViewContainer<*, *>.renderGeneratingMediaOverlay(
    width: Float,
    height: Float,
    copy: String = "",
    shouldAutoPlay: () -> Boolean
) {
    // Pinned at the top-left and sized to the media, so it covers the content beneath.
    View {
        attr {
            positionAbsolute()
            left(0f)
            top(0f)
            width(width)
            height(height)
        }
        Image {
            attr {
                positionAbsolute()
                left(0f)
                top(0f)
                width(width)
                height(height)
                src(ImageUri.commonAssets(GENERATING_OVERLAY_BG_ASSET))
                resizeCover()
            }
        }
        View {
            attr {
                width(width)
                height(height)
                alignItemsCenter()
                justifyContentCenter()
            }
            vif({ shouldAutoPlay() }) {
                PAG {
                    attr {
                        width(GENERATING_OVERLAY_ICON_SIZE)
                        height(GENERATING_OVERLAY_ICON_SIZE)
                        src(ImageUri.commonAssets(GENERATING_OVERLAY_ASSET))
                        // A repeat count of 0 makes PAG loop the animation indefinitely.
                        repeatCount(0)
                        scaleMode(PAGScaleMode.LETTER_BOX)
                    }
                }
            }
            // Keeps the same footprint as the animation while it is not playing.
            velse {
                View {
                    attr {
                        width(GENERATING_OVERLAY_ICON_SIZE)
                        height(GENERATING_OVERLAY_ICON_SIZE)
                    }
                }
            }
            // The default empty copy adds no text, so only the icon is centred.
            if (copy.isNotBlank()) {
                Text {
                    attr {
                        marginTop(8f)
                        // Leaves 8 on each side; the floor of 1 keeps very narrow cards valid, for
                        // example width 10 gives 1, not -6.
                        width((width - 16f).coerceAtLeast(1f))
                        text(copy)
                        fontSize(12f)
                        lineHeight(18f)
                        color(Color(0x99FFFFFF))
                        textAlignCenter()
                    }
                }
            }
        }
    }
}

private fun ViewContainer<*, *>.renderPendingPreviewPlaceholder(width: Float, height: Float) {
    View {
        attr {
            positionAbsolute()
            left(0f)
            top(0f)
            width(width)
            height(height)
            backgroundColor(Color.BLACK)
        }
    }
}

private fun generatingAnimationPlaybackConfig(context: AssetHomeMediaSectionContext): AssetGeneratingAnimationPlaybackConfig {
    return AssetGeneratingAnimationPlaybackConfig(
        3,
        context.cardHeight(),
        4f,
        9,
        1
    )
}

private const val GENERATING_OVERLAY_ASSET = "staring.pag"
private const val GENERATING_OVERLAY_BG_ASSET = "asset_home_loading_background.png"
private const val GENERATING_OVERLAY_ICON_SIZE = 24f
