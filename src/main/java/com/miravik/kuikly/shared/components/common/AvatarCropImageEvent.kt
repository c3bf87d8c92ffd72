/*
 * Wraps the avatarCropStateChanged event so handlers receive a typed transform state instead of
 * raw event data.
 */
package com.miravik.kuikly.shared.components.common

import com.tencent.kuikly.core.base.ComposeEvent

class AvatarCropImageEvent : ComposeEvent() {
    /**
     * 监听裁剪器内图片变换状态变化。
     * 数据不是 AvatarCropTransformState 时回调默认状态。
     */
    fun onTransformChanged(handler: (AvatarCropTransformState) -> Unit) {
        register("avatarCropStateChanged") { data ->
            val state = (data as? AvatarCropTransformState) ?: AvatarCropTransformState()
            handler(state)
        }
    }
}
