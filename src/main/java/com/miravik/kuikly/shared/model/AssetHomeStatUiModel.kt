/*
 * One header statistic, a label paired with a count already formatted as display text.
 */
package com.miravik.kuikly.shared.model

data class AssetHomeStatUiModel(
    val label: String,
    val count: String
)
