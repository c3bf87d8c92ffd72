// Stand-in for Kuikly (not served by any registry): the attribute base classes with the style
// members that the project's attr {} blocks call, written from its call sites. Each member keeps
// its value under a prop key (no layout engine, nothing drawn); props set through with/setProp
// also reach the view's native counterpart.
package com.tencent.kuikly.core.base

import com.tencent.kuikly.core.layout.FlexAlign
import com.tencent.kuikly.core.layout.FlexJustifyContent
import com.tencent.kuikly.core.pager.IPager
import com.tencent.kuikly.core.views.ImageAttr

open class Attr {
    internal var ownerView: DeclarativeBaseView<*, *>? = null
    private val propValues = LinkedHashMap<String, Any?>()

    /** The value kept under a prop key (for tests and the tree dump). */
    fun getProp(key: String): Any? = propValues[key]

    internal fun propEntries(): Map<String, Any?> = propValues

    /** Keeps a style value; it does not reach the native view. */
    protected fun keepProp(key: String, value: Any?): Attr {
        propValues[key] = value
        return this
    }

    /** A raw prop: kept, and sent to the view's native counterpart. */
    fun setProp(key: String, value: Any) {
        val changed = propValues[key] != value
        propValues[key] = value
        if (changed) ownerView?.sendProp(key, value)
    }

    fun with(key: String, value: Any): Attr {
        setProp(key, value)
        return this
    }

    infix fun String.with(value: Any) {
        setProp(this, value)
    }

    fun getPager(): IPager = ownerView!!.getPager()

    // size and position
    fun width(v: Float): Attr = keepProp("width", v)
    fun height(v: Float): Attr = keepProp("height", v)
    fun size(width: Float, height: Float): Attr = keepProp("width", width).keepProp("height", height)
    fun flex(v: Float): Attr = keepProp("flex", v)
    fun minWidth(v: Float): Attr = keepProp("minWidth", v)
    fun minHeight(v: Float): Attr = keepProp("minHeight", v)
    fun maxWidth(v: Float): Attr = keepProp("maxWidth", v)
    fun maxHeight(v: Float): Attr = keepProp("maxHeight", v)
    fun top(v: Float): Attr = keepProp("top", v)
    fun left(v: Float): Attr = keepProp("left", v)
    fun right(v: Float): Attr = keepProp("right", v)
    fun bottom(v: Float): Attr = keepProp("bottom", v)
    fun positionAbsolute(): Attr = keepProp("position", "absolute")
    fun positionRelative(): Attr = keepProp("position", "relative")

    fun absolutePosition(top: Float = Float.NaN, left: Float = Float.NaN, bottom: Float = Float.NaN, right: Float = Float.NaN): Attr {
        positionAbsolute()
        if (!top.isNaN()) top(top)
        if (!left.isNaN()) left(left)
        if (!bottom.isNaN()) bottom(bottom)
        if (!right.isNaN()) right(right)
        return this
    }

    fun absolutePositionAllZero(): Attr = absolutePosition(0f, 0f, 0f, 0f)

    // margin and padding
    fun margin(all: Float): Attr = marginTop(all).marginLeft(all).marginBottom(all).marginRight(all)
    fun marginTop(v: Float): Attr = keepProp("marginTop", v)
    fun marginLeft(v: Float): Attr = keepProp("marginLeft", v)
    fun marginRight(v: Float): Attr = keepProp("marginRight", v)
    fun marginBottom(v: Float): Attr = keepProp("marginBottom", v)
    fun padding(all: Float): Attr = padding(all, all, all, all)

    fun padding(top: Float = Float.NaN, left: Float = Float.NaN, bottom: Float = Float.NaN, right: Float = Float.NaN): Attr {
        if (!top.isNaN()) paddingTop(top)
        if (!left.isNaN()) paddingLeft(left)
        if (!bottom.isNaN()) paddingBottom(bottom)
        if (!right.isNaN()) paddingRight(right)
        return this
    }

    fun paddingTop(v: Float): Attr = keepProp("paddingTop", v)
    fun paddingLeft(v: Float): Attr = keepProp("paddingLeft", v)
    fun paddingRight(v: Float): Attr = keepProp("paddingRight", v)
    fun paddingBottom(v: Float): Attr = keepProp("paddingBottom", v)

    // flex box
    fun flexDirectionRow(): Attr = keepProp("flexDirection", "row")
    fun flexDirectionColumn(): Attr = keepProp("flexDirection", "column")
    fun alignItemsCenter(): Attr = keepProp("alignItems", FlexAlign.CENTER)
    fun alignItemsFlexStart(): Attr = keepProp("alignItems", FlexAlign.FLEX_START)
    fun alignItemsFlexEnd(): Attr = keepProp("alignItems", FlexAlign.FLEX_END)
    fun alignItemsStretch(): Attr = keepProp("alignItems", FlexAlign.STRETCH)
    fun alignSelf(v: FlexAlign): Attr = keepProp("alignSelf", v)
    fun alignSelfCenter(): Attr = alignSelf(FlexAlign.CENTER)
    fun justifyContent(v: FlexJustifyContent): Attr = keepProp("justifyContent", v)
    fun justifyContentCenter(): Attr = justifyContent(FlexJustifyContent.CENTER)
    fun justifyContentFlexStart(): Attr = justifyContent(FlexJustifyContent.FLEX_START)
    fun justifyContentFlexEnd(): Attr = justifyContent(FlexJustifyContent.FLEX_END)
    fun justifyContentSpaceBetween(): Attr = justifyContent(FlexJustifyContent.SPACE_BETWEEN)
    fun justifyContentSpaceAround(): Attr = justifyContent(FlexJustifyContent.SPACE_AROUND)
    fun allCenter(): Attr = alignItemsCenter().justifyContentCenter()

    // look
    fun backgroundColor(c: Color): Attr = keepProp("backgroundColor", c)
    fun backgroundColor(hex: Long): Attr = backgroundColor(Color(hex))
    fun backgroundLinearGradient(direction: Direction, vararg colorStops: ColorStop): Attr =
        keepProp("backgroundImage", "linear-gradient($direction, ${colorStops.joinToString()})")

    fun backgroundImage(src: String, init: (ImageAttr.() -> Unit)? = null): Attr {
        keepProp("backgroundImage", src)
        if (init != null) keepProp("backgroundImageAttr", ImageAttr().apply(init).propEntries().toMap())
        return this
    }

    fun borderRadius(all: Float): Attr = keepProp("borderRadius", all)
    fun borderRadius(topLeft: Float, topRight: Float, bottomLeft: Float, bottomRight: Float): Attr =
        keepProp("borderRadius", listOf(topLeft, topRight, bottomLeft, bottomRight))

    fun border(b: Border): Attr = keepProp("border", b)
    fun borderColor(c: Color): Attr = keepProp("borderColor", c)
    fun borderWidth(v: Float): Attr = keepProp("borderWidth", v)
    fun boxShadow(s: BoxShadow): Attr = keepProp("boxShadow", s)
    fun opacity(v: Float): Attr = keepProp("opacity", v)
    fun overflow(clip: Boolean): Attr = keepProp("overflow", clip)
    fun zIndex(v: Int): Attr = keepProp("zIndex", v)
    /**
     * visibility(false) only records the flag here, so the view stays in the tree and
     * findViewsByText and dispatchEvent still reach it, whereas in Kuikly a view set invisible is
     * not shown.
     */
    fun visibility(visible: Boolean): Attr = keepProp("visibility", visible)
    /**
     * touchEnable(false) is kept only, so dispatchEvent still runs this view's handlers, whereas
     * in Kuikly such a view takes no touches.
     */
    fun touchEnable(v: Boolean): Attr = keepProp("touchEnable", v)
    fun transform(r: Rotate): Attr = keepProp("transform", r)
    fun transform(s: Scale): Attr = keepProp("transform", s)
    fun transform(t: Translate): Attr = keepProp("transform", t)
    fun transform(rotate: Rotate, scale: Scale, translate: Translate, anchor: Anchor, skew: Skew): Attr =
        keepProp("transform", listOf(rotate, scale, translate, anchor, skew))

    /** A change of [value] animates the props set in the same block (kept only: nothing moves). */
    fun animate(animation: Animation, value: Any): Attr = keepProp("animation", animation)

    fun testTag(tag: String): Attr = with("testTag", tag)
}

open class ContainerAttr : Attr()

open class ComposeAttr : ContainerAttr()
