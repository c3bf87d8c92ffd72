/*
 * Result of checking whether an uploaded avatar asset is ready, including a retry hint.
 */
package com.miravik.kuikly.shared.pages.my

internal data class AvatarAssetReadyResult(
    val success: Boolean,
    val assetId: String = "",
    val status: String = "",
    val message: String = "",
    val shouldRetry: Boolean = false,
)
