package com.miravik.kuikly.shared.pages.material

import com.miravik.kuikly.shared.base.BasePager
import com.miravik.kuikly.shared.components.common.NineGridPreviewPanel
import com.miravik.kuikly.shared.components.common.ZoomableImageMaterialView
import com.miravik.kuikly.shared.components.common.ZoomableVideoView
import com.miravik.kuikly.shared.components.material.MaterialResourceView
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.ViewRef
import com.tencent.kuikly.core.base.attr.ImageUri
import com.tencent.kuikly.core.views.DivAttr
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

internal class MaterialDetailPage : BasePager() {

    companion object {
        private const val PLAYABLE_ASSET_TYPE_VIDEO = "video"
    }

    /**
     * Builds the media area for one page item. It picks the nine-grid, the inline video, the
     * zoomable image, or the 9:16 fallback from showMediaArea and assetType.
     */
    private fun renderMediaArea(
        data: MaterialPageItemData,
        pageWidth: Float,
        screenHeight: Float,
        showMediaArea: Boolean,
    ): ViewBuilder {
        return {
            if (showMediaArea) {
                View {
                    attr {
                        width(pageWidth)
                        flex(1f)
                        alignItemsCenter()
                        justifyContentCenter()
                        paddingBottom(100f)
                    }
                    // The nine-grid panel needs both the flag and at least one URL. Otherwise this
                    // falls back to mediaUrl, and a blank mediaUrl leaves the centred area empty.
                    if (data.isNineGrid && data.nineGridImageUrls.isNotEmpty()) {
                        NineGridPreviewPanel {
                            attr {
                                imageUrls = data.nineGridImageUrls
                                this.pageWidth = pageWidth
                                showComposedThumbnail = true
                            }
                        }
                    } else if (data.mediaUrl.isNotBlank()) {
                        if (data.assetType == PLAYABLE_ASSET_TYPE_VIDEO) {
                            // getOrNull yields null when currentPageIndex is out of range, so no
                            // item autoplays then.
                            val activeRankingId = pageItems.getOrNull(currentPageIndex)?.rankingId
                            // Autoplay is on only for the item of the current page, and only while
                            // the page is active. Off-screen items stay paused.
                            val videoAutoPlay = data.rankingId == activeRankingId && isPageActive()
                            MaterialResourceView {
                                ref {
                                    // Refs are keyed by rankingId. A re-render of the same item
                                    // overwrites its entry rather than adding one.
                                    mediaViewRefs[data.rankingId] = it
                                    rememberMediaNativeRef(data.rankingId, it.nativeRef)
                                }
                                attr {
                                    assetType = data.assetType
                                    mediaUrl = data.mediaUrl
                                    thumbUrl = data.thumbUrl
                                    videoUrl = data.videoUrl
                                    this.videoAutoPlay = videoAutoPlay
                                    videoPreload = false
                                    mediaWidth = data.mediaWidth
                                    mediaHeight = data.mediaHeight
                                    ratioType = data.ratioType
                                    this.pageWidth = pageWidth
                                    this.screenHeight = screenHeight
                                    durationSec = data.durationSec
                                    fullScreen = false
                                }
                                event {
                                    onPlaying {
                                        println("[MaterialDetailPage] ▶️ onPlaying（非全屏）→ onVideoPlaying")
                                        onVideoPlaying()
                                    }
                                    onPaused {
                                        println("[MaterialDetailPage] ⏸️ onPaused（非全屏）→ isVideoPaused = true")
                                        // A pause reported while the progress bar is being dragged
                                        // is ignored, so scrubbing does not mark the video as
                                        // paused.
                                        if (isProgressDragging()) return@onPaused
                                        setVideoPaused(true)
                                    }
                                }
                            }
                        } else {
                            ZoomableImageMaterialView {
                                attr {
                                    positionAbsolute()
                                    top(0f)
                                    left(0f)
                                    right(0f)
                                    bottom(0f)
                                    this.imageUrl = data.mediaUrl
                                    this.placeholderSrc = data.thumbUrl
                                    resizeContain = true
                                    // Zoom ranges from fit (1x) up to 4x. It never goes below the
                                    // contained size.
                                    minScale = 1f
                                    maxScale = 4f
                                }
                                event {
                                    // Zoom state is reported per rankingId, so each page's image
                                    // keeps its own state.
                                    onZoomStateChanged { state ->
                                        updateActiveImageZoomState(data.rankingId, state)
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (data.assetType == PLAYABLE_ASSET_TYPE_VIDEO) {
                val zoomConfig = computeNineSixteenImageZoomConfig(data, pageWidth, screenHeight)
                val activeRankingId = pageItems.getOrNull(currentPageIndex)?.rankingId
                val videoAutoPlay = data.rankingId == activeRankingId && isPageActive()
                View {
                    attr {
                        width(pageWidth)
                        flex(1f)
                        alignItemsCenter()
                        justifyContentCenter()
                    }
                    View {
                        attr { applyZoomableVideoAttr(this) }
                        ZoomableVideoView {
                            renderZoomableVideo(data, videoAutoPlay, zoomConfig, this)
                        }
                    }
                }
            } else {
                val zoomConfig = computeNineSixteenImageZoomConfig(data, pageWidth, screenHeight)
                View {
                    renderNineSixteenImage(pageWidth, data, zoomConfig, this)
                }
            }
        }
    }

    /**
     * The whole 44x70 column, icon and count together, is the tap target for the share panel.
     */
    private fun ViewContainer<*, *>.buildForwardButton(data: MaterialPageItemData) {
        View {
            attr {
                width(44f)
                height(70f)
                alignItemsCenter()
            }
            event {
                click {
                    openSharePanel()
                }
            }
            View {
                attr {
                    width(44f)
                    height(44f)
                    marginBottom(4f)
                    allCenter()
                }
                Image {
                    attr {
                        src(ImageUri.commonAssets("artwork_detail_share.png"))
                        width(30f)
                        height(27f)
                        resizeContain()
                    }
                }
            }
            Text {
                attr {
                    // A blank count is shown as "0" instead of an empty label.
                    text(data.forwardCount.ifBlank { "0" })
                    fontSize(15f)
                    lineHeight(22f)
                    fontFamily("OD-number")
                    color(Color.WHITE)
                    textAlignCenter()
                }
            }
        }
    }

    /**
     * Same 44x44 box and 4f bottom margin as the forward icon, so the icons and labels of both
     * buttons line up.
     */
    private fun buildCollectContainerAttr(attr: DivAttr) {
        attr.width(44f)
        attr.height(44f)
        attr.marginBottom(4f)
        attr.allCenter()
    }

    private fun ViewContainer<*, *>.buildCollectIcon(item: MaterialPageItemData) {
        Image {
            attr {
                src(ImageUri.commonAssets(materialCollectIconName(item)))
                width(36f)
                height(36f)
                resizeContain()
            }
        }
    }

    private fun ViewContainer<*, *>.buildCollectLabel() {
        Text {
            attr {
                text("收藏")
                fontSize(15f)
                lineHeight(22f)
                fontFamily("OD-number")
                color(Color.WHITE)
                textAlignCenter()
            }
        }
    }

    /**
     * Holds one ref per rankingId for inline videos.
     */
    private val mediaViewRefs = mutableMapOf<String, ViewRef<MaterialResourceView>>()
}
