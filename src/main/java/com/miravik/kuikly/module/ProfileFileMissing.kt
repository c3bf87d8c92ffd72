package com.miravik.kuikly.module

/**
 * 报告个人资料图片的源文件缺失。
 */
internal fun reportProfileFileMissing(callback: ((Any?) -> Unit)?, module: KRBridgeModule) {
    // A null callback makes this a no-op; the failure is only reported, never thrown.
    callback?.invoke(module.actionFailed("资源文件不存在", "FILE_NOT_FOUND"))
}
