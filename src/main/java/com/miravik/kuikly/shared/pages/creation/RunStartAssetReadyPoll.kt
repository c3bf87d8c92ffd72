/*
 * Polls until an uploaded asset is ready, then records its id and URL and marks the image audit as
 * passed. A result that should not be retried marks the audit as failed.
 */
package com.miravik.kuikly.shared.pages.creation

import com.miravik.kuikly.shared.model.GenerationAuditStatus

internal suspend fun GenerationPageViewModel.runStartAssetReadyPoll(assetId: String, attempt: Int) {
    val result = repository.queryAssetReady(assetId)
    if (result.success) {
        uploadedAssetId = result.assetId.ifBlank { assetId }
        if (result.imageUrl.isNotBlank()) imageSource = result.imageUrl
        imageAuditStatus = GenerationAuditStatus.SUCCESS
        busyMessage = ""
        return
    }
    if (!result.shouldRetry) {
        imageAuditStatus = GenerationAuditStatus.FAIL
        busyMessage = ""
        if (result.message.isNotBlank()) bridge.toast(result.message)
        return
    }
    // Between polls the status stays AUDITING, and the attempt count goes up by one with each
    // retry.
    imageAuditStatus = GenerationAuditStatus.AUDITING
    startAssetReadyPoll(assetId, attempt + 1)
}
