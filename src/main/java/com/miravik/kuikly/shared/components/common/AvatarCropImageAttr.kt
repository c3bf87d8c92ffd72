/*
 * Holds the crop view's attributes: changing the image URL or any of the four sizes calls back
 * into the owning view, while the scale, opacity and mask fields are plain values that notify
 * nothing when set.
 */
package com.miravik.kuikly.shared.components.common

import com.tencent.kuikly.core.base.ComposeAttr
import kotlin.math.abs

class AvatarCropImageAttr(
    private val view: AvatarCropImageView,
) : ComposeAttr() {
    var imageUrl: String = ""
        set(value) {
            // An unchanged URL returns early, so the view is not told the source changed.
            if (field == value) return
            field = value
            view.onImageSourceChanged()
        }

    // 尺寸变化小于 0.01 时忽略，避免重复刷新
    var cropWidth: Float = 0f
        set(value) {
            // Example: 100f to 100.005f differs by 0.005, within the 0.01 tolerance, so the field
            // stays 100f and the view is not notified.
            if (abs(field - value) <= 0.01f) return
            field = value
            view.onImageMetricsChanged()
        }
    var cropHeight: Float = 0f
        set(value) {
            if (abs(field - value) <= 0.01f) return
            field = value
            view.onImageMetricsChanged()
        }
    var imageWidth: Float = 0f
        set(value) {
            if (abs(field - value) <= 0.01f) return
            field = value
            view.onImageMetricsChanged()
        }
    var imageHeight: Float = 0f
        set(value) {
            if (abs(field - value) <= 0.01f) return
            field = value
            view.onImageMetricsChanged()
        }
    var minScale: Float = 1f
    var maxScale: Float = 4f
    var doubleTapScale: Float = 2f
    var maskOpacity: Float = 0.5f

    /** 是否显示圆形裁剪遮罩 */
    var circularMask: Boolean = true
}
