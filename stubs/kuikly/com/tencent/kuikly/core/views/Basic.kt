// Stand-in for Kuikly (not served by any registry): the plain views that the project builds
// (View, Text, RichText, Image, ...), with the attr and event members it calls, written from its
// call sites. Each keeps its props and handlers; nothing is measured or drawn.
package com.tencent.kuikly.core.views

import com.tencent.kuikly.core.base.Attr
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ContainerAttr
import com.tencent.kuikly.core.base.DeclarativeBaseView
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.ImageUri
import com.tencent.kuikly.core.base.event.ClickParams
import com.tencent.kuikly.core.base.event.Event
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

// View (div)

open class DivAttr : ContainerAttr() {
    fun consumeTouchDown(v: Boolean): Attr = keepProp("consumeTouchDown", v)
}

open class DivEvent : Event()

open class DivView : ViewContainer<DivAttr, DivEvent>() {
    override fun createAttr() = DivAttr()
    override fun createEvent() = DivEvent()
    override fun viewName() = "KRView"
}

fun ViewContainer<*, *>.View(init: DivView.() -> Unit) = addChild(DivView(), init)

// Text

open class TextAttr : Attr() {
    fun text(v: String): TextAttr { keepProp("text", v); return this }
    fun fontSize(v: Float): TextAttr { keepProp("fontSize", v); return this }
    fun lineHeight(v: Float): TextAttr { keepProp("lineHeight", v); return this }
    fun color(c: Color): TextAttr { keepProp("color", c); return this }
    fun color(hex: Long): TextAttr = color(Color(hex))
    fun fontFamily(name: String): TextAttr { keepProp("fontFamily", name); return this }
    fun lines(n: Int): TextAttr { keepProp("lines", n); return this }
    fun fontWeight400(): TextAttr = fontWeight("400")
    fun fontWeight500(): TextAttr = fontWeight("500")
    fun fontWeight600(): TextAttr = fontWeight("600")
    fun fontWeightNormal(): TextAttr = fontWeight("400")
    fun fontWeightMedium(): TextAttr = fontWeight("500")
    fun fontWeightSemiBold(): TextAttr = fontWeight("600")
    fun fontWeightSemisolid(): TextAttr = fontWeight("600")
    fun fontWeightBold(): TextAttr = fontWeight("700")
    private fun fontWeight(w: String): TextAttr { keepProp("fontWeight", w); return this }
    fun textAlignCenter(): TextAttr { keepProp("textAlign", "center"); return this }
    fun textAlignLeft(): TextAttr { keepProp("textAlign", "left"); return this }
    fun textAlignRight(): TextAttr { keepProp("textAlign", "right"); return this }
    fun textOverFlowTail(): TextAttr { keepProp("textOverflow", "tail"); return this }
    fun textOverFlowClip(): TextAttr { keepProp("textOverflow", "clip"); return this }
    fun textShadow(offsetX: Float, offsetY: Float, radius: Float, color: Color): TextAttr {
        keepProp("textShadow", "$offsetX $offsetY $radius $color")
        return this
    }
    fun lineBreakMargin(v: Float): TextAttr { keepProp("lineBreakMargin", v); return this }
}

open class TextEvent : Event() {
    fun onLineBreakMargin(handler: () -> Unit) = register("lineBreakMargin") { handler() }
}

open class TextView : DeclarativeBaseView<TextAttr, TextEvent>() {
    override fun createAttr() = TextAttr()
    override fun createEvent() = TextEvent()
    override fun viewName() = "KRTextView"
}

fun ViewContainer<*, *>.Text(init: TextView.() -> Unit) = addChild(TextView(), init)

// RichText and its spans

class RichTextView : ViewContainer<RichTextAttr, Event>() {
    override fun createAttr() = RichTextAttr()
    override fun createEvent() = Event()
    override fun viewName() = "KRRichTextView"
}

/** The text members of [TextAttr] on a container (RichText holds spans). */
class RichTextAttr : ContainerAttr() {
    fun fontSize(v: Float): Attr = keepProp("fontSize", v)
    fun lineHeight(v: Float): Attr = keepProp("lineHeight", v)
    fun textAlignCenter(): Attr = keepProp("textAlign", "center")
}

/** A run of text inside RichText: its members are called on the span itself. */
class SpanView : DeclarativeBaseView<TextAttr, Event>() {
    override fun createAttr() = TextAttr()
    override fun createEvent() = Event()
    override fun viewName() = "KRSpan"

    fun text(v: String) = attr.text(v)
    fun color(c: Color) = attr.color(c)
    fun fontSize(v: Float) = attr.fontSize(v)
    fun click(handler: (ClickParams) -> Unit) = event.click(handler)
}

fun ViewContainer<*, *>.RichText(init: RichTextView.() -> Unit) = addChild(RichTextView(), init)

fun RichTextView.Span(init: SpanView.() -> Unit) = addChild(SpanView(), init)

// Image

open class ImageAttr : Attr() {
    fun src(uri: ImageUri): ImageAttr = src(uri.toUrl(""))
    fun src(url: String): ImageAttr { keepProp("src", url); return this }
    fun src(url: String, imageParams: JSONObject?): ImageAttr {
        keepProp("imageParams", imageParams)
        return src(url)
    }
    fun placeholderSrc(url: String): ImageAttr { keepProp("placeholder", url); return this }
    fun resizeCover(): ImageAttr { keepProp("resize", "cover"); return this }
    fun resizeContain(): ImageAttr { keepProp("resize", "contain"); return this }
    fun resizeStretch(): ImageAttr { keepProp("resize", "stretch"); return this }
    fun tintColor(c: Color): ImageAttr { keepProp("tintColor", c); return this }
    fun capInsets(top: Float, left: Float, bottom: Float, right: Float): ImageAttr {
        keepProp("capInsets", listOf(top, left, bottom, right))
        return this
    }
}

class LoadSuccessParams(val src: String)
class LoadFailureParams(val src: String, val errorCode: Int)
class LoadResolutionParams(val width: Int, val height: Int)

open class ImageEvent : Event() {
    fun loadSuccess(handler: (LoadSuccessParams) -> Unit) = register("loadSuccess") {
        handler(LoadSuccessParams((it as? JSONObject)?.optString("src") ?: ""))
    }
    fun loadFailure(handler: (LoadFailureParams) -> Unit) = register("loadFailure") {
        val j = it as? JSONObject
        handler(LoadFailureParams(j?.optString("src") ?: "", j?.optInt("errorCode", 0) ?: 0))
    }
    fun loadResolution(handler: (LoadResolutionParams) -> Unit) = register("loadResolution") {
        val j = it as? JSONObject
        handler(LoadResolutionParams(j?.optInt("width", 0) ?: 0, j?.optInt("height", 0) ?: 0))
    }
}

open class ImageView : DeclarativeBaseView<ImageAttr, ImageEvent>() {
    override fun createAttr() = ImageAttr()
    override fun createEvent() = ImageEvent()
    override fun viewName() = "KRImageView"
}

fun ViewContainer<*, *>.Image(init: ImageView.() -> Unit) = addChild(ImageView(), init)

// ActivityIndicator

class ActivityIndicatorAttr : Attr() {
    fun isGrayStyle(v: Boolean): Attr = keepProp("isGrayStyle", v)
}

class ActivityIndicatorView : DeclarativeBaseView<ActivityIndicatorAttr, Event>() {
    override fun createAttr() = ActivityIndicatorAttr()
    override fun createEvent() = Event()
    override fun viewName() = "KRActivityIndicatorView"
}

fun ViewContainer<*, *>.ActivityIndicator(init: ActivityIndicatorView.() -> Unit) = addChild(ActivityIndicatorView(), init)

// Blur

class BlurAttr : Attr() {
    fun blurRadius(v: Float): Attr = keepProp("blurRadius", v)
    fun targetBlurViewNativeRefs(refs: List<Int>): Attr = keepProp("targetBlurViewNativeRefs", refs)
    fun blurOtherLayer(v: Boolean): Attr = keepProp("blurOtherLayer", v)
}

class BlurView : DeclarativeBaseView<BlurAttr, Event>() {
    override fun createAttr() = BlurAttr()
    override fun createEvent() = Event()
    override fun viewName() = "KRBlurView"
}

fun ViewContainer<*, *>.Blur(init: BlurView.() -> Unit) = addChild(BlurView(), init)

// Hover

class HoverAttr : ContainerAttr() {
    fun hoverMarginTop(v: Float): Attr = keepProp("hoverMarginTop", v)
    fun bringIndex(v: Int): Attr = keepProp("bringIndex", v)
}

class HoverView : ViewContainer<HoverAttr, Event>() {
    override fun createAttr() = HoverAttr()
    override fun createEvent() = Event()
    override fun viewName() = "KRHoverView"
}

fun ViewContainer<*, *>.Hover(init: HoverView.() -> Unit) = addChild(HoverView(), init)

// Mask: the content shown through the mask's shape

class MaskView : ViewContainer<ContainerAttr, Event>() {
    override fun createAttr() = ContainerAttr()
    override fun createEvent() = Event()
    override fun viewName() = "KRMaskView"
}

fun ViewContainer<*, *>.Mask(maskBuilder: ViewBuilder, contentBuilder: ViewBuilder) = addChild(MaskView()) {
    maskBuilder()
    contentBuilder()
}

// Canvas: the draw callback gets a context whose path calls are kept only (nothing is drawn)

class CanvasContext {
    /**
     * Every call on this context does nothing here. In Kuikly, these calls turn into drawing
     * commands for the native canvas.
     */
    fun beginPath() {}
    fun moveTo(x: Float, y: Float) {}
    fun lineTo(x: Float, y: Float) {}
    fun arc(x: Float, y: Float, radius: Float, startAngle: Float, endAngle: Float, counterclockwise: Boolean) {}
    fun closePath() {}
    fun fillStyle(color: Color) {}
    fun fill() {}
}

class CanvasView : DeclarativeBaseView<Attr, Event>() {
    override fun createAttr() = Attr()
    override fun createEvent() = Event()
    override fun viewName() = "KRCanvasView"
}

/**
 * In this stub the draw lambda is ignored and never called, and only viewInit runs. Kuikly's
 * Canvas calls it with a drawing context and the view's width and height once the view's frame is
 * known.
 */
@Suppress("UNUSED_PARAMETER")
fun ViewContainer<*, *>.Canvas(viewInit: CanvasView.() -> Unit, draw: (context: CanvasContext, width: Float, height: Float) -> Unit) =
    addChild(CanvasView(), viewInit)

// PAG animation

enum class PAGScaleMode { NONE, STRETCH, LETTER_BOX, ZOOM }

class PAGAttr : Attr() {
    fun src(uri: ImageUri): Attr = keepProp("src", uri.toUrl(""))
    fun src(url: String): Attr = keepProp("src", url)
    fun repeatCount(n: Int): Attr = keepProp("repeatCount", n)
    fun scaleMode(mode: PAGScaleMode): Attr = keepProp("scaleMode", mode)
    fun scaleModeStretch(): Attr = scaleMode(PAGScaleMode.STRETCH)
}

class PAGView : DeclarativeBaseView<PAGAttr, Event>() {
    override fun createAttr() = PAGAttr()
    override fun createEvent() = Event()
    override fun viewName() = "KRPAGView"
}

fun ViewContainer<*, *>.PAG(init: PAGView.() -> Unit) = addChild(PAGView(), init)

// Video

enum class VideoPlayControl { PLAY, PAUSE, STOP }

enum class PlayState { PLAYING, PAUSED, PLAY_END, ERROR, CACHING }

class VideoAttr : Attr() {
    fun src(url: String): Attr = keepProp("src", url)
    fun playControl(control: VideoPlayControl): Attr = keepProp("playControl", control)
    fun muted(v: Boolean): Attr = keepProp("muted", v)
    fun resizeModeToCover(): Attr = keepProp("resizeMode", "cover")
    fun resizeModeToContain(): Attr = keepProp("resizeMode", "contain")
}

class VideoEvent : Event() {
    fun playStateDidChanged(handler: (state: PlayState, extInfo: Any?) -> Unit) = register("playStateDidChanged") {
        val j = it as? JSONObject
        val state = j?.optString("state")?.let { s -> PlayState.values().firstOrNull { v -> v.name == s } } ?: PlayState.PLAYING
        handler(state, j?.opt("extInfo"))
    }
    fun firstFrameDidDisplay(handler: () -> Unit) = register("firstFrameDidDisplay") { handler() }
}

class VideoView : DeclarativeBaseView<VideoAttr, VideoEvent>() {
    override fun createAttr() = VideoAttr()
    override fun createEvent() = VideoEvent()
    override fun viewName() = "KRVideoView"
}

fun ViewContainer<*, *>.Video(init: VideoView.() -> Unit) = addChild(VideoView(), init)

// Slider

class SliderAttr : Attr() {
    fun currentProgress(v: Float): Attr = keepProp("currentProgress", v)
    fun progressColor(c: Color): Attr = keepProp("progressColor", c)
    fun trackColor(c: Color): Attr = keepProp("trackColor", c)
    fun thumbColor(c: Color): Attr = keepProp("thumbColor", c)
}

class SliderEvent : Event() {
    fun progressDidChanged(handler: (Float) -> Unit) = register("progressDidChanged") {
        handler((it as? JSONObject)?.optDouble("progress", 0.0)?.toFloat() ?: (it as? Number)?.toFloat() ?: 0f)
    }
}

class SliderView : DeclarativeBaseView<SliderAttr, SliderEvent>() {
    override fun createAttr() = SliderAttr()
    override fun createEvent() = SliderEvent()
    override fun viewName() = "KRSliderView"
}

fun ViewContainer<*, *>.Slider(init: SliderView.() -> Unit) = addChild(SliderView(), init)
