/*
 * Uploads a picked image through the bridge. If the upload succeeds with an asset id, it shows the
 * returned URL and starts polling the asset's readiness from attempt 0.
 */
package com.miravik.kuikly.shared.pages.creation

import com.miravik.kuikly.shared.model.GenerationAuditStatus

internal suspend fun GenerationPageViewModel.runUploadPickedImage(source: String, sessionId: Int) {
    val response = bridge.uploadGenerationImage(source)
    val result = parseUploadResult(response)
    // The result is dropped when a newer upload session has begun.
    if (sessionId != uploadSessionId) return
    isUploadingImage = false
    if (result.success && result.assetId.isNotBlank()) {
        if (result.imageUrl.isNotBlank()) imageSource = result.imageUrl
        uploadedAssetId = result.assetId
    } else {
        imageAuditStatus = GenerationAuditStatus.FAIL
        bridge.toast(result.message.ifBlank { "图片上传失败，请稍后再试" })
    }
    if (result.success && result.assetId.isNotBlank()) startAssetReadyPoll(result.assetId, 0)
}
