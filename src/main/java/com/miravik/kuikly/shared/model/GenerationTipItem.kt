/*
 * Tip entry whose task type and subtype are non-null Ints, plus an optional payload.
 */
package com.miravik.kuikly.shared.model

data class GenerationTipItem(
    val id: String,
    val name: String,
    val description: String,
    val taskType: Int,
    val taskSubType: Int,
    val payload: GenerationPayloadInfo?,
)
