package com.miravik.kuikly.module

internal class CropAvatarImageResult(
    private val outputPath: String?,
    private val callback: ((Any?) -> Unit)?,
    private val module: KRBridgeModule
) {
    operator fun invoke() {
        // A null, empty or whitespace-only path counts as a failed crop.
        if (outputPath.isNullOrBlank()) {
            callback?.invoke(module.actionFailed("裁切失败，请稍后再试", "CROP_FAILED"))
            return
        }
        callback?.invoke(module.actionSuccess("裁切成功", mapOf("path" to outputPath)))
    }
}
