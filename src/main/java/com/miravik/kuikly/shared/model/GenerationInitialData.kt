/*
 * Starting generation data; each field defaults to null or an empty string.
 */
package com.miravik.kuikly.shared.model

data class GenerationInitialData(
    val payload: GenerationPayloadInfo? = null,
    val taskType: Int? = null,
    val taskSubType: Int? = null,
    val assetType: String = "",
)
