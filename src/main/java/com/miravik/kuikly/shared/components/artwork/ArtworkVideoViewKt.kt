/*
 * Adds an ArtworkVideoView as a child of any container, configured by init, and wraps debugUrl for
 * artwork URLs.
 */
package com.miravik.kuikly.shared.components.artwork

import com.miravik.kuikly.shared.utils.debugUrl
import com.tencent.kuikly.core.base.ViewContainer

fun ViewContainer<*, *>.ArtworkVideo(init: ArtworkVideoView.() -> Unit) {
    addChild(ArtworkVideoView(), init)
}

internal fun debugArtworkUrl(url: String?): String = debugUrl(url)
