package com.miravik.kuikly.module

import com.miravik.upload.model.UploadFinishResponse

internal fun KRBridgeModule.reportUploadFinishFailed(
    callback: ((Any?) -> Unit)?,
    response: UploadFinishResponse
) {
    val message = response.message
    // Whitespace-only messages count as blank and are replaced with the default failure text.
    callback?.invoke(
        actionFailed(
            if (message.isBlank()) "上传完成失败" else message,
            "UPLOAD_FINISH_FAILED"
        )
    )
}
