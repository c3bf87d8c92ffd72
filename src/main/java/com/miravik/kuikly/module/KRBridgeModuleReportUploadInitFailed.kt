package com.miravik.kuikly.module

import com.miravik.upload.model.UploadInitResponse

internal fun KRBridgeModule.reportUploadInitFailed(
    callback: ((Any?) -> Unit)?,
    response: UploadInitResponse
) {
    val message = response.message
    // A blank server message, including whitespace-only, falls back to a fixed text; the code
    // stays UPLOAD_INIT_FAILED.
    callback?.invoke(
        actionFailed(
            if (message.isBlank()) "上传初始化失败" else message,
            "UPLOAD_INIT_FAILED"
        )
    )
}
