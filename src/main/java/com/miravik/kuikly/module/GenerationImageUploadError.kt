package com.miravik.kuikly.module

/**
 * 报告 generation-image 上传失败。
 */
internal fun reportGenerationImageUploadError(
    callback: ((Any?) -> Unit)?,
    module: KRBridgeModule,
    error: Exception
) {
    // A null exception message is printed as "null" after the prefix.
    callback?.invoke(
        module.actionFailed(
            "上传失败: ${error.message}",
            "NATIVE_ERROR"
        )
    )
}
