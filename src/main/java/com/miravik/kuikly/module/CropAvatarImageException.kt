package com.miravik.kuikly.module

internal class CropAvatarImageException(
    private val callback: ((Any?) -> Unit)?,
    private val module: KRBridgeModule,
    private val e: Exception
) {
    operator fun invoke() {
        // A null exception message is inserted literally as "null".
        callback?.invoke(module.actionFailed("裁切失败: ${e.message}", "NATIVE_ERROR"))
    }
}
