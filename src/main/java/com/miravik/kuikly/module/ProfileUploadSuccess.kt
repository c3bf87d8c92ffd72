package com.miravik.kuikly.module

import com.miravik.upload.model.UploadFinishData

/**
 * 报告个人资料图片上传成功，并携带上传结果。
 */
internal fun reportProfileUploadSuccess(
    callback: ((Any?) -> Unit)?,
    module: KRBridgeModule,
    profileType: String,
    finishData: UploadFinishData
) {
    // The same cdnUrl goes out under both cdnUrl and imageUrl, so callers reading either key get
    // the same address.
    callback?.invoke(
        module.actionSuccess(
            "上传成功",
            mapOf(
                "profileType" to profileType,
                "cdnUrl" to finishData.cdnUrl,
                "imageUrl" to finishData.cdnUrl,
                "assetId" to finishData.assetId
            )
        )
    )
}
