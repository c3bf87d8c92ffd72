package com.miravik.kuikly.module

internal class CropAvatarImageDecodeFailure(
    private val callback: ((Any?) -> Unit)?,
    private val module: KRBridgeModule
) {
    operator fun invoke() {
        // Does nothing when callback is null; otherwise reports IMAGE_DECODE_FAILED.
        callback?.invoke(module.actionFailed("图片读取失败", "IMAGE_DECODE_FAILED"))
    }
}
