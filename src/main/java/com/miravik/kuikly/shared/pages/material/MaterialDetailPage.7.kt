package com.miravik.kuikly.shared.pages.material

import com.miravik.kuikly.shared.base.BasePager
import com.miravik.kuikly.shared.components.common.NineGridPreviewPanel
import com.miravik.kuikly.shared.components.common.ZoomableImageMaterialView
import com.miravik.kuikly.shared.components.common.ZoomableVideoView
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.ViewRef
import com.tencent.kuikly.core.directives.velse
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.layout.FlexAlign
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.View

class MaterialDetailPage : BasePager() {
    private val videoZoomRefs = mutableMapOf<String, ViewRef<ZoomableVideoView>>()

    private fun sizeVideoContainer(attr: com.tencent.kuikly.core.views.DivAttr) {
        attr.width(303f)
        attr.height(504f)
    }

    private fun configureVideoZoom(
        data: MaterialPageItemData,
        autoPlay: Boolean,
        config: NineSixteenImageZoomConfig,
        view: ZoomableVideoView,
    ) {
        // Refs are keyed by rankingId; a second view with the same id replaces the earlier ref.
        view.ref(view) { viewRef ->
            videoZoomRefs[data.rankingId] = viewRef
            rememberMediaNativeRef(data.rankingId, viewRef.nativeRef)
        }
        view.attr {
            // Zero insets on all four sides make the view fill its parent box.
            positionAbsolute()
            top(0f)
            left(0f)
            right(0f)
            bottom(0f)
            videoUrl = data.videoUrl
            thumbUrl = data.thumbUrl
            mediaUrl = data.mediaUrl
            assetType = "video"
            videoAutoPlay = autoPlay
            videoPreload = false
            mediaWidth = data.mediaWidth
            mediaHeight = data.mediaHeight
            ratioType = data.ratioType
            durationSec = data.durationSec
            minScale = 1f
            maxScale = 4f
            displayWidth = config.displayWidth
            displayHeight = config.displayHeight
            initialScale = config.initialScale
        }
        view.event {
            onZoomStateChanged { state -> updateActiveImageZoomState(data.rankingId, state) }
            onPlaying {
                println("[MaterialDetailPage] ▶️ onPlaying（9:16缩放视频）→ onVideoPlaying")
                onVideoPlaying()
            }
            onPaused {
                println("[MaterialDetailPage] ⏸️ onPaused（9:16缩放视频）→ isVideoPaused = true")
                // A pause raised while the progress bar is being dragged is not treated as a user
                // pause, so isVideoPaused stays unchanged during seeking.
                if (isProgressDragging) {
                    return@onPaused
                }
                isVideoPaused = true
            }
        }
    }

    private fun buildMediaContainer(containerWidth: Float, data: MaterialPageItemData, config: NineSixteenImageZoomConfig, view: DivView) {
        view.attr {
            width(containerWidth)
            flex(1f)
            alignItemsCenter()
            justifyContentCenter()
        }
        view.View {
            attr {
                // Matches the 303 x 504 box in sizeVideoContainer and the max size used by
                // computeNineSixteenImageZoomConfig.
                width(303f)
                height(504f)
            }
            when {
                // The nine-grid panel is used only when it has URLs; otherwise a non-blank
                // mediaUrl shows a zoomable image, and with neither the 303 x 504 box stays empty.
                data.isNineGrid && data.nineGridImageUrls.isNotEmpty() -> {
                    NineGridPreviewPanel {
                        attr {
                            imageUrls = data.nineGridImageUrls
                            pageWidth = 303f
                            showComposedThumbnail = true
                        }
                    }
                }

                data.mediaUrl.isNotBlank() -> {
                    ZoomableImageMaterialView {
                        attr {
                            positionAbsolute()
                            top(0f)
                            left(0f)
                            right(0f)
                            bottom(0f)
                            imageUrl = data.mediaUrl
                            placeholderSrc = data.thumbUrl
                            resizeContain = true
                            minScale = 1f
                            maxScale = 4f
                            displayWidth = config.displayWidth
                            displayHeight = config.displayHeight
                            initialScale = config.initialScale
                        }
                        event {
                            onZoomStateChanged { state -> updateActiveImageZoomState(data.rankingId, state) }
                        }
                    }
                }

            }
        }
    }

    private fun computeNineSixteenImageZoomConfig(
        data: MaterialPageItemData,
        availableWidth: Float,
        availableHeight: Float,
    ): NineSixteenImageZoomConfig {
        val (displayW, displayH) = computeContainedImageSize(
            maxWidth = 303f,
            maxHeight = 504f,
            mediaWidth = data.mediaWidth,
            mediaHeight = data.mediaHeight,
            fallbackRatio = 9f / 16f,
        )
        // Picks the larger of the two fill factors so the media covers the available area on both
        // axes, clamped to the same 1..4 range as minScale/maxScale. Example: 283.5 x 504 shown in
        // 303 x 504 gives max(1.069, 1.0) = 1.069. coerceAtLeast(1f) keeps a zero display size
        // from dividing by zero.
        val baseInitialScale = maxOf(
            availableWidth / displayW.coerceAtLeast(1f),
            availableHeight / displayH.coerceAtLeast(1f),
        ).coerceIn(1f, 4f)
        return NineSixteenImageZoomConfig(
            displayWidth = displayW,
            displayHeight = displayH,
            initialScale = baseInitialScale,
        )
    }

    // Fits the media's aspect ratio inside the max box, falling back to the given ratio for unknown sizes.
    private fun computeContainedImageSize(
        maxWidth: Float,
        maxHeight: Float,
        mediaWidth: Int,
        mediaHeight: Int,
        fallbackRatio: Float,
    ): Pair<Float, Float> {
        val ratio = if (mediaWidth > 0 && mediaHeight > 0) {
            mediaWidth.toFloat() / mediaHeight.toFloat()
        } else {
            fallbackRatio
        }.coerceAtLeast(0.01f)
        // Ratio is clamped to at least 0.01 so a tiny or degenerate width cannot make maxWidth /
        // ratio blow up. Example: 1080x1920 gives 0.5625; 303 / 0.5625 = 538.7 > 504, so the box
        // is height-bound at 283.5 x 504.
        if (maxWidth / ratio <= maxHeight) {
            return maxWidth to maxWidth / ratio
        }
        return (maxHeight * ratio) to maxHeight
    }

    private fun isFinderVideoMode(data: MaterialPageItemData): Boolean =
        floatingZoneMap[data.rankingId] != null || data.floatingZone != null

    /**
     * The label switches to the large layout from 5 seconds of playback onward.
     */
    private fun isFinderLabelLarge(): Boolean = currentVideoTime >= 5f

    private fun renderFinderFloatingBanner(data: MaterialPageItemData, containerWidth: Float): ViewContainer<*, *>.() -> Unit = {
        val finderZone = floatingZoneMap[data.rankingId] ?: data.floatingZone
        val finderItem = finderZone?.floatingZoneItemList?.firstOrNull()
        if (finderItem != null) {
            View {
                attr {
                    height(if (isFinderLabelLarge()) 96f else 48f)
                    alignSelf(FlexAlign.FLEX_START)
                    maxWidth(containerWidth * 0.6f + 52f)
                    flexDirectionRow()
                    alignItemsStretch()
                    paddingLeft(8f)
                    paddingRight(8f)
                    borderRadius(8f)
                    backgroundColor(Color(0xE5616161))
                    positionRelative()
                    // Hidden while the progress bar is dragged, in line with the paused-state
                    // handling.
                    visibility(!isProgressDragging)
                }
                event {
                    click { println("[MaterialDetailPage] 点击渲染视频号横幅") }
                }
                Image {
                    attr {
                        alignSelfCenter()
                        src(finderItem.imageUrl)
                        width(if (isFinderLabelLarge()) 80f else 32f)
                        height(if (isFinderLabelLarge()) 80f else 32f)
                        borderRadius(4f)
                        resizeCover()
                    }
                }
                vif({ isFinderLabelLarge() }) {
                    View {
                        attr {
                            flex(1f)
                            minWidth(0f)
                            flexDirectionColumn()
                            justifyContent(com.tencent.kuikly.core.layout.FlexJustifyContent.SPACE_BETWEEN)
                            marginLeft(8f)
                        }
                        View { renderBannerTitle(finderItem, this) }
                        View { renderBannerSubtitle(finderItem, this) }
                    }
                }
                velse {
                    renderBannerFallback(finderItem, this)
                }
            }
        }
    }

}
