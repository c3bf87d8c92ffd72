/*
 * Reports a failure to decode image dimensions to the optional callback as a failed action coded
 * IMAGE_DECODE_FAILED; nothing happens when the callback is null.
 */
package com.miravik.kuikly.module

internal class GetImageInfoDecodeFailure(
    private val callback: ((Any?) -> Unit)?,
    private val module: KRBridgeModule
) {
    operator fun invoke() {
        callback?.invoke(module.actionFailed("无法读取图片尺寸", "IMAGE_DECODE_FAILED"))
    }
}
