/*
 * Serializable width, height and duration, each defaulting to zero when absent from the decoded
 * input.
 */
package com.miravik.kuikly.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class TemplateRankingMeta(
    val width: Int = 0,
    val height: Int = 0,
    val duration: Double = 0.0,
)
