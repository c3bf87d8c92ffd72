/*
 * A serializable label and description pair, where missing keys decode as empty strings.
 */
package com.miravik.kuikly.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class MultiImageAiSummaryItem(
    val label: String = "",
    val description: String = "",
)
