/*
 * Outcome of a profile image upload: the hosted image URL and asset id.
 */
package com.miravik.kuikly.shared.pages.my

internal data class AvatarProfileImageUploadResult(
    val success: Boolean,
    val imageUrl: String = "",
    val assetId: String = "",
    val message: String = "上传失败，请稍后重试",
)
