package com.miravik.kuikly.module

import com.miravik.upload.model.UploadPartResponse

internal fun KRBridgeModule.reportUploadPartFailed(
    callback: ((Any?) -> Unit)?,
    response: UploadPartResponse
) {
    // A blank msg falls back to the default text; the error code never changes.
    val msg = response.msg
    callback?.invoke(
        actionFailed(
            if (msg.isBlank()) "上传文件失败" else msg,
            "UPLOAD_PART_FAILED"
        )
    )
}
