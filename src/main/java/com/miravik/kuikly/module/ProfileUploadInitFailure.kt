package com.miravik.kuikly.module

import com.miravik.upload.model.UploadInitResponse

/**
 * 报告个人资料图片上传初始化失败。
 */
internal fun reportProfileUploadInitFailure(
    callback: ((Any?) -> Unit)?,
    module: KRBridgeModule,
    initResponse: UploadInitResponse
) {
    // A blank or whitespace-only server message falls back to the fixed init text.
    callback?.invoke(
        module.actionFailed(initResponse.message.ifBlank { "上传初始化失败" }, "UPLOAD_INIT_FAILED")
    )
}
