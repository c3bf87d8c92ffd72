package com.miravik.kuikly.shared.components.material

import com.miravik.kuikly.shared.utils.debugUrl
import com.tencent.kuikly.core.base.ViewContainer

fun ViewContainer<*, *>.MaterialVideo(init: MaterialVideoView.() -> Unit) {
    addChild(MaterialVideoView(), init)
}

/**
 * Internal alias so this module formats video URLs through debugUrl.
 */
internal fun debugMaterialVideoUrl(url: String): String = debugUrl(url)
