/*
 * Reports an exception raised while reading image dimensions to the optional callback as a
 * NATIVE_ERROR failure.
 */
package com.miravik.kuikly.module

internal class GetImageInfoException(
    private val callback: ((Any?) -> Unit)?,
    private val module: KRBridgeModule,
    private val e: Exception
) {
    operator fun invoke() {
        // A null exception message is rendered as the text null.
        callback?.invoke(module.actionFailed("读取图片尺寸失败: ${e.message}", "NATIVE_ERROR"))
    }
}
