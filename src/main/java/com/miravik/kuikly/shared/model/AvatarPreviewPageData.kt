/*
 * Holds avatar preview data as a serializable value.
 */
package com.miravik.kuikly.shared.model

import kotlinx.serialization.Serializable

/**
 * All fields have defaults, so absent keys still decode.
 */
@Serializable
data class AvatarPreviewPageData(
    val userId: String = "",
    val avatarUrl: String = "",
    val nickName: String = "",
    val previewMode: String = "avatar",
    val shouldChange: Boolean = true,
)
