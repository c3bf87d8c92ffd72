/*
 * Outcome of exporting a cropped avatar; the message defaults to a failure text.
 */
package com.miravik.kuikly.shared.pages.my

internal data class AvatarCropExportResult(
    val success: Boolean,
    val path: String = "",
    val message: String = "裁切失败，请稍后再试",
)
