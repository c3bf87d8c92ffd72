package com.miravik.kuikly.module

import com.tencent.kuikly.core.render.android.export.KuiklyRenderCallback

/**
 * Reports FILE_NOT_FOUND to the caller; nothing happens when callback is null.
 */
private fun KRBridgeModule.saveMediaFileMissing(
    callback: KuiklyRenderCallback?
) {
    callback?.invoke(actionFailed("资源文件不存在", "FILE_NOT_FOUND"))
}
