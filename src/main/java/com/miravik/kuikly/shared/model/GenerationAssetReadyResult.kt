/*
 * Result of checking a generated asset; defaults mean failure, no retry and empty strings.
 */
package com.miravik.kuikly.shared.model

data class GenerationAssetReadyResult(
    val success: Boolean = false,
    val assetId: String = "",
    val imageUrl: String = "",
    val status: String = "",
    val message: String = "",
    val shouldRetry: Boolean = false,
)
