package com.miravik.kuikly.module

/**
 * 报告个人资料图片的文件大小超限。
 */
internal fun reportProfileFileTooLarge(callback: ((Any?) -> Unit)?, module: KRBridgeModule) {
    // The 20MB limit appears only in this text; this function checks no size.
    callback?.invoke(
        module.actionFailed("文件过大，请选择小于 20MB 的图片", "FILE_TOO_LARGE")
    )
}
