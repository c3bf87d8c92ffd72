/*
 * Shows one image or video centred in a screen-sized area. The attr supplies the asset type, URLs,
 * media size, ratio hint and screen size. body passes these to computeFullScreenMediaLayout to get
 * a width, a height and a contain flag, then places a box of that size at centring offsets. Inside
 * the box, vif picks either a ZoomableImage or a MaterialVideo. The video URL takes its own path:
 * the attr's videoUrl setter calls syncVideoUrl, which updates the observable effectiveVideoUrl
 * that MaterialVideo reads.
 */
package com.miravik.kuikly.shared.components.material

import com.miravik.kuikly.shared.components.common.ZoomableImage
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ComposeView
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.reactive.ObservableThreadSafetyMode
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.views.View

/**
 * Creates a fresh view, adds it as a child and applies init so the caller can configure attr and
 * events.
 */
fun ViewContainer<*, *>.FullScreenMaterialResourceView(init: FullScreenMaterialResourceView.() -> Unit) {
    addChild(FullScreenMaterialResourceView(), init)
}

// Returns the media width, height and whether the media should be shown with contain resizing.
private fun computeFullScreenMediaLayout(
    assetType: String,
    mediaWidth: Int,
    mediaHeight: Int,
    ratioType: String,
    screenWidth: Float,
    screenHeight: Float
): Triple<Float, Float, Boolean> {
    // Matched ratio keys get fixed sizes scaled from the screen width, and only "image:1:1" turns
    // contain off. Any other result falls through to fitting by the media's own aspect.
    return when (materialResolveRatio(assetType, mediaWidth, mediaHeight, ratioType)) {
        "image:1:1" -> Triple(screenWidth, screenWidth, false)
        "video:4:3" -> Triple(screenWidth, screenWidth * 3f / 4f, true)
        "16:9" -> Triple(screenWidth, screenWidth * 9f / 16f, true)
        "9:16" -> Triple(screenWidth, screenWidth * 16f / 9f, true)
        else -> {
            // For example, media 1000x500 gives aspect 2. On a 360x640 screen, 360/2 = 180, which
            // is at most 640, so the result is (360, 180, true).
            if (mediaWidth > 0 && mediaHeight > 0) {
                val aspect = mediaWidth.toFloat() / mediaHeight.toFloat()

                // If fitting to the screen width would make the box too tall, it fits to the
                // height instead. For example, media 500x1000 has aspect 0.5, and 360/0.5 = 720 >
                // 640, so the result is (320, 640, true).
                val triple = if (screenWidth / aspect > screenHeight) {
                    Triple(screenHeight * aspect, screenHeight, true)
                } else {
                    Triple(screenWidth, screenWidth / aspect, true)
                }
                triple
            } else {
                // A zero or negative dimension gives no usable aspect, so this falls back to a
                // square as wide as the screen.
                Triple(screenWidth, screenWidth, true)
            }
        }
    }
}

class FullScreenMaterialResourceView : ComposeView<FullScreenMaterialResourceViewAttr, FullScreenMaterialResourceViewEvent>() {
    /**
     * Holds the URL that MaterialVideo receives and is written only through syncVideoUrl.
     */
    private var effectiveVideoUrl by observable(ObservableThreadSafetyMode.NONE, "")

    /**
     * Internal so the attr class in this module can forward its videoUrl changes here.
     */
    internal fun syncVideoUrl(url: String) {
        effectiveVideoUrl = url
    }

    /**
     * Passes this view so the attr's videoUrl setter can call back into it.
     */
    override fun createAttr(): FullScreenMaterialResourceViewAttr = FullScreenMaterialResourceViewAttr(this)

    override fun createEvent(): FullScreenMaterialResourceViewEvent = FullScreenMaterialResourceViewEvent()

    override fun body(): ViewBuilder {
        // Inside the nested builders, this refers to the child views, so the outer view is
        // captured here.
        val view = this
        return {
            View {
                attr {
                    flex(1f)
                }
                // Computed when the body builder runs, from the attr values at that moment.
                val layout = computeFullScreenMediaLayout(
                    assetType = view.attr.assetType,
                    mediaWidth = view.attr.mediaWidth,
                    mediaHeight = view.attr.mediaHeight,
                    ratioType = view.attr.ratioType,
                    screenWidth = view.attr.screenWidth,
                    screenHeight = view.attr.screenHeight
                )
                val mediaWidth = layout.first
                val mediaHeight = layout.second
                val contain = layout.third
                // These offsets centre the box. With a 640-high screen and a 180-high box, offsetY
                // = (640 - 180) / 2 = 230.
                val offsetX = (view.attr.screenWidth - mediaWidth) / 2f
                val offsetY = (view.attr.screenHeight - mediaHeight) / 2f
                View {
                    attr {
                        positionAbsolute()
                        left(offsetX)
                        top(offsetY)
                        width(mediaWidth)
                        height(mediaHeight)
                        backgroundColor(Color.TRANSPARENT)
                    }
                    // The two vif branches match exact strings, so any other assetType shows
                    // nothing inside the box.
                    vif({ view.attr.assetType == "image" }) {
                        ZoomableImage {
                            attr {
                                imageUrl = view.attr.mediaUrl
                                placeholderSrc = view.attr.thumbUrl
                                positionAbsolute()
                                top(0f)
                                left(0f)
                                right(0f)
                                bottom(0f)
                                resizeContain = contain
                                minScale = 1f
                                maxScale = 4f
                                doubleTapScale = 2f
                            }
                        }
                    }
                    // The first attr block sets the video's own properties. The second pins the
                    // video to all four edges of the centred box.
                    vif({ view.attr.assetType == "video" }) {
                        MaterialVideo {
                            attr {
                                // Reads the view's observable copy rather than attr.videoUrl.
                                videoUrl = view.effectiveVideoUrl
                                coverImageUrl = view.attr.mediaUrl
                                preload = view.attr.videoPreload
                                autoPlay = view.attr.videoAutoPlay
                                resizeContain = contain
                                enableControls = true
                                durationSec = view.attr.durationSec
                            }
                            attr {
                                positionAbsolute()
                                top(0f)
                                left(0f)
                                right(0f)
                                bottom(0f)
                            }
                        }
                    }
                }
            }
        }
    }
}
