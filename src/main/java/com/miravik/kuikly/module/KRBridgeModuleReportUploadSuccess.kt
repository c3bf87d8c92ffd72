package com.miravik.kuikly.module

import com.miravik.upload.model.UploadFinishData

internal fun KRBridgeModule.reportUploadSuccess(
    callback: ((Any?) -> Unit)?,
    data: UploadFinishData
) {
    // cdnUrl is sent under both imageUrl and cdnUrl, so callers reading either key get it.
    callback?.invoke(
        actionSuccess(
            "上传成功",
            mapOf("assetId" to data.assetId, "imageUrl" to data.cdnUrl, "cdnUrl" to data.cdnUrl)
        )
    )
}
