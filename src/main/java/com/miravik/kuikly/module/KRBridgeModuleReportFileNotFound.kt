package com.miravik.kuikly.module

/**
 * Always reports failure with code FILE_NOT_FOUND; a null callback makes this a no-op.
 */
internal fun KRBridgeModule.reportFileNotFound(callback: ((Any?) -> Unit)?) {
    callback?.invoke(actionFailed("文件不存在", "FILE_NOT_FOUND"))
}
