/*
 * Renders a material preview by choosing a box size from the asset type, ratio hint and pixel
 * size, then filling that box with either an image or a stacked video (cover image, blur tint,
 * inner video player). body() calls computeMaterialMediaLayout, which asks materialResolveRatio to
 * reduce the inputs to one of four ratio buckets and turns that bucket into a width, a height and
 * a contain-or-cover flag. The video URL and autoplay flag live in observable properties changed
 * through syncVideoUrl and updateVideoAutoPlay and read in the inner video's attr block. seekTo
 * and togglePlayPause reach the player only through the ref captured while body builds the video
 * child, so they do nothing before a video child exists. Play and pause events from the player are
 * passed on to this view's own event handlers.
 */
package com.miravik.kuikly.shared.components.material

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ComposeView
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.ViewRef
import com.tencent.kuikly.core.directives.velse
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.reactive.ObservableThreadSafetyMode
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.views.Blur
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.View

/**
 * 素材预览资源视图。
 *
 * 根据素材原始尺寸、比例类型以及是否全屏决定内部媒体布局。
 */
class MaterialResourceView : ComposeView<MaterialResourceViewAttr, MaterialResourceViewEvent>() {
    /**
     * Written by the ref callback of whichever MaterialVideo child is built, in either the
     * windowed or the full-screen branch; it stays null for image assets and before the first
     * build, which makes the forwarding methods silent no-ops.
     */
    private var videoRef: ViewRef<MaterialVideoView>? = null

    /** 传给内部视频的播放地址，由 [syncVideoUrl] 更新。 */
    private var effectiveVideoUrl: String by observable(ObservableThreadSafetyMode.NONE, "")

    /** 传给内部 [MaterialVideoView] 的自动播放状态，由 [updateVideoAutoPlay] 更新。 */
    internal var videoAutoPlayInternal: Boolean by observable(ObservableThreadSafetyMode.NONE, false)

    /**
     * The inner video reads effectiveVideoUrl, not attr.videoUrl, so a new attr.videoUrl has no
     * effect on what plays until this method is called with it.
     */
    internal fun syncVideoUrl(url: String) {
        effectiveVideoUrl = url
    }

    /**
     * Logs at most the first 60 characters of attr.videoUrl, then sets the observable flag that
     * the inner video's autoPlay attribute reads.
     */
    internal fun updateVideoAutoPlay(autoPlay: Boolean) {
        println("[MaterialResourceView] updateVideoAutoPlay autoPlay=$autoPlay videoUrl=${attr.videoUrl.take(60)}")
        videoAutoPlayInternal = autoPlay
    }

    /** 转发到内部 [MaterialVideoView.seekTo]。 */
    internal fun seekTo(positionSec: Float) {
        println("[MaterialResourceView] seekTo positionSec=$positionSec")
        // The safe calls mean a seek issued before the video ref is set, or for an image asset, is
        // dropped without error.
        videoRef?.view?.seekTo(positionSec)
    }

    /**
     * 转发到内部 [MaterialVideoView.togglePlayPause]。
     */
    internal fun togglePlayPause() {
        println(
            "[MaterialResourceView] togglePlayPause assetType=${attr.assetType} disableVideoClick=${attr.disableVideoClick} hasVideoRef=${videoRef != null} videoUrl=${attr.videoUrl.take(60)}"
        )
        // Same no-op rule as seekTo: with no video ref the toggle is dropped, which the log above
        // records through hasVideoRef.
        videoRef?.view?.togglePlayPause()
    }

    override fun createAttr(): MaterialResourceViewAttr {
        return MaterialResourceViewAttr(this)
    }

    override fun createEvent(): MaterialResourceViewEvent {
        return MaterialResourceViewEvent()
    }

    /** 视频底图：优先用媒体 URL，为空时回退到封面 thumbUrl。 */
    private fun resolvedVideoBackgroundUrl(): String =
        attr.mediaUrl.ifBlank { attr.thumbUrl }

    /**
     * The layout triple is computed once at the start of the body lambda from the attr values at
     * that moment; both branches below reuse it.
     */
    override fun body(): ViewContainer<*, *>.() -> Unit {
        return {
            // For example a windowed video with ratioType "16:9" and pageWidth 375 gives
            // layoutWidth 375, layoutHeight 219 and isContain true.
            val (layoutWidth, layoutHeight, isContain) = computeMaterialMediaLayout(
                assetType = this@MaterialResourceView.attr.assetType,
                mediaWidth = this@MaterialResourceView.attr.mediaWidth,
                mediaHeight = this@MaterialResourceView.attr.mediaHeight,
                ratioType = this@MaterialResourceView.attr.ratioType,
                baseWidth = this@MaterialResourceView.attr.pageWidth,
                baseHeight = this@MaterialResourceView.attr.screenHeight,
                isFullScreen = this@MaterialResourceView.attr.isFullScreen
            )

            View {
                attr {
                    // Full screen sizes the outer view to pageWidth by screenHeight;
                    // computeMaterialMediaLayout already returns those same values when
                    // isFullScreen is true.
                    if (this@MaterialResourceView.attr.isFullScreen) {
                        width(this@MaterialResourceView.attr.pageWidth)
                        height(this@MaterialResourceView.attr.screenHeight)
                    } else {
                        width(layoutWidth)
                        height(layoutHeight)
                    }
                }
                // 未禁用视频点击时，外层点击转发 onPreviewClick。
                if (!this@MaterialResourceView.attr.disableVideoClick) {
                    // Whether the click listener is attached is decided while body runs, not by a
                    // vif, so a later change of disableVideoClick is not re-checked here.
                    event {
                        click {
                            this@MaterialResourceView.event.onPreviewClick?.invoke()
                        }
                    }
                }
                // The windowed branch wraps the media in an inner box with 4f rounded corners; the
                // full-screen branch under velse places the media directly in the outer view.
                vif({ !this@MaterialResourceView.attr.isFullScreen }) {
                    View {
                        attr {
                            width(layoutWidth)
                            height(layoutHeight)
                            borderRadius(4f)
                        }

                        // Only the asset types "image" and "video" render anything; any other
                        // value leaves the box empty.
                        vif({ this@MaterialResourceView.attr.assetType == "image" }) {
                            Image {
                                attr {
                                    src(this@MaterialResourceView.attr.mediaUrl)
                                    placeholderSrc(this@MaterialResourceView.attr.thumbUrl)
                                    positionAbsolute()
                                    top(0f)
                                    left(0f)
                                    right(0f)
                                    bottom(0f)
                                    // isContain is false only for the "image:1:1" bucket and for
                                    // full screen, so square images fill the box by cropping while
                                    // other ratios are fitted inside it.
                                    if (isContain) {
                                        resizeContain()
                                    } else {
                                        resizeCover()
                                    }
                                    borderRadius(4f)
                                }
                            }
                        }

                        vif({ this@MaterialResourceView.attr.assetType == "video" }) {
                            val videoBg = resolvedVideoBackgroundUrl()
                            // 底图 Image（zIndex 0）+ 模糊层 Blur（zIndex 1）+ MaterialVideo（zIndex 2）依次叠放。
                            Image {
                                attr {
                                    src(videoBg)
                                    val thumb = this@MaterialResourceView.attr.thumbUrl
                                    // The placeholder prefers thumbUrl and falls back to videoBg;
                                    // with mediaUrl blank and thumbUrl "t", both src and
                                    // placeholder become "t".
                                    placeholderSrc(if (thumb.isNotBlank()) thumb else videoBg)
                                    positionAbsolute()
                                    top(0f)
                                    left(0f)
                                    right(0f)
                                    bottom(0f)
                                    resizeCover()
                                    zIndex(0)
                                }
                            }
                            Blur {
                                attr {
                                    positionAbsolute()
                                    top(0f)
                                    left(0f)
                                    right(0f)
                                    bottom(0f)
                                    blurRadius(20f)
                                    // A near-black tint at 0.16 alpha over the blur; together with
                                    // the cover-scaled image beneath, it fills the box area that a
                                    // contained video leaves uncovered.
                                    backgroundColor(Color(0x11, 0x11, 0x11, 0.16f))
                                    zIndex(1)
                                }
                            }
                            MaterialVideo {
                                // Rebuilding either branch overwrites the same field, so videoRef
                                // points to the most recently built video child.
                                ref { videoRef = it }
                                attr {
                                    // Reads the observable property rather than attr.videoUrl, so
                                    // only syncVideoUrl changes the playing URL.
                                    videoUrl = this@MaterialResourceView.effectiveVideoUrl
                                    coverImageUrl = videoBg
                                    preload = this@MaterialResourceView.attr.videoPreload
                                    autoPlay = this@MaterialResourceView.videoAutoPlayInternal
                                    resizeContain = isContain
                                    // With built-in controls off, playback is driven from outside
                                    // through togglePlayPause and seekTo.
                                    enableControls = false
                                    disableVideoClick = this@MaterialResourceView.attr.disableVideoClick
                                    durationSec = this@MaterialResourceView.attr.durationSec
                                }
                                // A second attr block adds the full-cover positioning and puts the
                                // player above the image and the blur.
                                attr {
                                    positionAbsolute()
                                    top(0f)
                                    left(0f)
                                    right(0f)
                                    bottom(0f)
                                    zIndex(2)
                                }
                                event {
                                    onPlaying {
                                        println("[MaterialResourceView] ▶️ onPlaying 转发（非全屏）→ DetailPage")
                                        this@MaterialResourceView.event.onPlaying?.invoke()
                                    }
                                    onPaused {
                                        println("[MaterialResourceView] ⏸️ onPaused 转发（非全屏）→ DetailPage")
                                        this@MaterialResourceView.event.onPaused?.invoke()
                                    }
                                }
                            }
                        }
                    }
                }
                // In full screen the image is always cover-scaled, and isContain is false here, so
                // the video also gets resizeContain false.
                velse {
                    vif({ this@MaterialResourceView.attr.assetType == "image" }) {
                        Image {
                            attr {
                                src(this@MaterialResourceView.attr.mediaUrl)
                                placeholderSrc(this@MaterialResourceView.attr.thumbUrl)
                                positionAbsolute()
                                top(0f)
                                left(0f)
                                right(0f)
                                bottom(0f)
                                resizeCover()
                            }
                        }
                    }

                    vif({ this@MaterialResourceView.attr.assetType == "video" }) {
                        val videoBg = resolvedVideoBackgroundUrl()
                        Image {
                            attr {
                                src(videoBg)
                                val thumb = this@MaterialResourceView.attr.thumbUrl
                                placeholderSrc(if (thumb.isNotBlank()) thumb else videoBg)
                                positionAbsolute()
                                top(0f)
                                left(0f)
                                right(0f)
                                bottom(0f)
                                resizeCover()
                                zIndex(0)
                            }
                        }
                        Blur {
                            attr {
                                positionAbsolute()
                                top(0f)
                                left(0f)
                                right(0f)
                                bottom(0f)
                                blurRadius(20f)
                                backgroundColor(Color(0x11, 0x11, 0x11, 0.16f))
                                zIndex(1)
                            }
                        }
                        MaterialVideo {
                            ref { videoRef = it }
                            attr {
                                videoUrl = this@MaterialResourceView.effectiveVideoUrl
                                coverImageUrl = videoBg
                                preload = this@MaterialResourceView.attr.videoPreload
                                autoPlay = this@MaterialResourceView.videoAutoPlayInternal
                                resizeContain = isContain
                                enableControls = false
                                disableVideoClick = this@MaterialResourceView.attr.disableVideoClick
                                durationSec = this@MaterialResourceView.attr.durationSec
                            }
                            attr {
                                positionAbsolute()
                                top(0f)
                                left(0f)
                                right(0f)
                                bottom(0f)
                                zIndex(2)
                            }
                            event {
                                onPlaying {
                                    println("[MaterialResourceView] ▶️ onPlaying 转发（全屏）→ DetailPage")
                                    this@MaterialResourceView.event.onPlaying?.invoke()
                                }
                                onPaused {
                                    println("[MaterialResourceView] ⏸️ onPaused 转发（全屏）→ DetailPage")
                                    this@MaterialResourceView.event.onPaused?.invoke()
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Returns width, height and a contain flag, in that order; the fixed heights do not scale with
 * baseWidth, so a 9:16 bucket takes the full baseHeight while a 16:9 bucket is always 219 high.
 */
internal fun computeMaterialMediaLayout(
    assetType: String,
    mediaWidth: Int,
    mediaHeight: Int,
    ratioType: String,
    baseWidth: Float,
    baseHeight: Float,
    isFullScreen: Boolean
): Triple<Float, Float, Boolean> {
    if (isFullScreen) {
        return Triple(baseWidth, baseHeight, false)
    }
    // For example an image with ratio hint "1:1" and baseWidth 375 yields a 375 by 375 box with
    // cover scaling.
    return when (materialResolveRatio(assetType, mediaWidth, mediaHeight, ratioType)) {
        "16:9" -> Triple(baseWidth, 219f, true)
        "video:4:3" -> Triple(baseWidth, 293f, true)
        "image:1:1" -> Triple(baseWidth, baseWidth, false)
        "9:16" -> Triple(baseWidth, baseHeight, true)
        else -> {
            if (mediaWidth > 0 && mediaHeight > 0) {
                Triple(baseWidth, baseWidth / (mediaWidth.toFloat() / mediaHeight.toFloat()), true)
            } else {
                Triple(baseWidth, 269f, true)
            }
        }
    }
}

/**
 * Maps a ratio hint or, failing that, the pixel size to exactly one of "16:9", "9:16", "image:1:1"
 * or "video:4:3".
 */
fun materialResolveRatio(
    assetType: String,
    mediaWidth: Int,
    mediaHeight: Int,
    ratioType: String
): String {
    // Accepts forms like ASSET_RATIO_TYPE_16_9, RATIO_TYPE_16_9 or 16:9
    val normalized = ratioType.trim().uppercase()
        .removePrefix("ASSET_RATIO_TYPE_")
        .removePrefix("RATIO_TYPE_")
        .replace('_', ':')
    // A well-formed hint wins over the pixel size. "ASSET_RATIO_TYPE_4_3" becomes "4:3", which
    // gives "video:4:3" for a video but "16:9" for an image; any other ratio or asset type also
    // falls back to "16:9".
    if (Regex("^\\d+:\\d+$").matches(normalized)) {
        return when (assetType) {
            "image" -> when (normalized) {
                "1:1" -> "image:1:1"
                "9:16" -> "9:16"
                "16:9" -> "16:9"
                else -> "16:9"
            }
            "video" -> when (normalized) {
                "9:16" -> "9:16"
                "16:9" -> "16:9"
                "4:3" -> "video:4:3"
                else -> "16:9"
            }
            else -> "16:9"
        }
    }
    // The tolerance is an absolute 0.1 and the checks run in order, so an image's 1:1 test comes
    // first. For example 1080 by 1920 gives 0.5625, which is "9:16"; 1200 by 900 gives 1.333,
    // which is "video:4:3" for a video but "16:9" for an image; 900 by 1200 gives 0.75, which
    // falls through to "9:16".
    if (mediaWidth > 0 && mediaHeight > 0) {
        val ratio = mediaWidth.toFloat() / mediaHeight.toFloat()
        return when {
            assetType == "image" && kotlin.math.abs(ratio - 1f) <= 0.1f -> "image:1:1"
            kotlin.math.abs(ratio - 9f / 16f) <= 0.1f -> "9:16"
            assetType == "video" && kotlin.math.abs(ratio - 4f / 3f) <= 0.1f -> "video:4:3"
            kotlin.math.abs(ratio - 16f / 9f) <= 0.1f -> "16:9"
            ratio >= 1f -> "16:9"
            else -> "9:16"
        }
    }
    // With no parseable hint and a zero or negative width or height, the default is "16:9".
    return "16:9"
}

/**
 * DSL entry point: adds a new MaterialResourceView as a child and applies init to it through
 * addChild.
 */
fun ViewContainer<*, *>.MaterialResourceView(init: MaterialResourceView.() -> Unit) {
    addChild(MaterialResourceView(), init)
}
