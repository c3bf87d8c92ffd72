package com.miravik.kuikly.module

import com.miravik.upload.model.UploadFinishResponse

/**
 * 报告个人资料图片上传完成失败。
 */
internal fun reportProfileUploadFinishFailure(
    callback: ((Any?) -> Unit)?,
    module: KRBridgeModule,
    finishResponse: UploadFinishResponse
) {
    // A blank or whitespace-only server message falls back to the fixed finish-failure text.
    callback?.invoke(
        module.actionFailed(finishResponse.message.ifBlank { "上传完成失败" }, "UPLOAD_FINISH_FAILED")
    )
}
