// Stand-in for Kuikly (not served by any registry): written for this project from its call sites.
package com.tencent.kuikly.core.render.android.adapter

import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.tencent.kuikly.core.render.android.KuiklyRenderViewContext
import org.json.JSONObject

/** Loads the images of image views. */
interface IKRImageAdapter {
    val shouldWaitViewDidLoad: Boolean
        get() = false

    /** imageParams: the page's image params (e.g. "ninePatch"), as org.json. */
    fun fetchDrawable(imageLoadOption: HRImageLoadOption, imageParams: JSONObject?, callback: (Drawable?) -> Unit)
    fun getDrawableWidth(kuiklyRenderViewContext: KuiklyRenderViewContext, drawable: Drawable): Float
    fun getDrawableHeight(kuiklyRenderViewContext: KuiklyRenderViewContext, drawable: Drawable): Float
}

/** One image request; a page's asset image has a src starting with "assets://". */
class HRImageLoadOption(
    val src: String?,
    val requestWidth: Int = 0,
    val requestHeight: Int = 0,
    val needResize: Boolean = false,
    val scaleType: ImageView.ScaleType = ImageView.ScaleType.FIT_XY,
) {
    val isAssets: Boolean
        get() = src?.startsWith("assets://") == true
}
