/*
 * Holds ZoomableVideoView configuration: playback and media fields, zoom range and display size.
 * As in the image attributes, displayWidth, displayHeight and initialScale call
 * view.onViewportConfigChanged only when the new value differs by more than 0.01.
 */
package com.miravik.kuikly.shared.components.common

import com.tencent.kuikly.core.base.ComposeAttr

/**
 * ZoomableVideoView 属性定义
 */
class ZoomableVideoViewAttr(private val view: ZoomableVideoView) : ComposeAttr() {

    // ===== 视频播放属性 =====
    var videoUrl: String = ""
    var thumbUrl: String = ""
    var videoAutoPlay: Boolean = false
    var videoPreload: Boolean = false
    var durationSec: Float = 0f
    var mediaWidth: Int = 0
    var mediaHeight: Int = 0
    var mediaUrl: String = ""
    var assetType: String = "video"

    // ===== 缩放与视口属性 =====
    var minScale: Float = 1f
    var maxScale: Float = 4f

    var displayWidth: Float = 0f
        set(value) {
            // For example, moving from 100 to 100.005 is ignored, while moving to 100.02 notifies
            // the view.
            if (kotlin.math.abs(field - value) <= 0.01f) return
            field = value
            view.onViewportConfigChanged()
        }

    var displayHeight: Float = 0f
        set(value) {
            if (kotlin.math.abs(field - value) <= 0.01f) return
            field = value
            view.onViewportConfigChanged()
        }

    var initialScale: Float = 1f
        set(value) {
            if (kotlin.math.abs(field - value) <= 0.01f) return
            field = value
            view.onViewportConfigChanged()
        }

    // 比例类型
    var ratioType: String = ""
}
