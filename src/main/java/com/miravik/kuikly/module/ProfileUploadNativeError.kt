package com.miravik.kuikly.module

/**
 * 报告个人资料图片上传发生原生异常。
 */
internal fun reportProfileUploadNativeError(
    callback: ((Any?) -> Unit)?,
    module: KRBridgeModule,
    error: Exception
) {
    // Same payload as the generation-image error: prefixed message and NATIVE_ERROR; a null
    // message shows as "null".
    callback?.invoke(
        module.actionFailed(
            "上传失败: ${error.message}",
            "NATIVE_ERROR"
        )
    )
}
