/*
 * Immutable value holding a resource asset id and URL; sourceIndex defaults to -1 when omitted.
 */
package com.miravik.kuikly.shared.pages.asset

internal data class NineGridPreviewEntry(
    val resourceAssetId: String,
    val url: String,
    val sourceIndex: Int = -1
)
