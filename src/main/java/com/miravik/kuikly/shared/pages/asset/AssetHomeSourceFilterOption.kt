package com.miravik.kuikly.shared.pages.asset

/**
 * One option of the asset home source filter sheet: the key that is applied and the label shown.
 */
data class AssetHomeSourceFilterOption(
    val key: String,
    val label: String,
)
