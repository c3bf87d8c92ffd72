package com.miravik.kuikly.module

import com.miravik.upload.model.UploadPartResponse

/**
 * 报告个人资料图片分片上传失败。
 */
internal fun reportProfileUploadPartFailure(
    callback: ((Any?) -> Unit)?,
    module: KRBridgeModule,
    partResponse: UploadPartResponse
) {
    // Part responses carry msg rather than message; blank falls back to fixed text.
    callback?.invoke(
        module.actionFailed(partResponse.msg.ifBlank { "上传文件失败" }, "UPLOAD_PART_FAILED")
    )
}
