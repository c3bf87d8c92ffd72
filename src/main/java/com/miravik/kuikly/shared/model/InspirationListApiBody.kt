/*
 * Decodes a paged list of InspirationAsset entries, plus the snake_case page_info and trace_id
 * keys.
 */
package com.miravik.kuikly.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys default to code -1, empty strings and lists, and a null pageInfo.
 */
@Serializable
data class InspirationListApiBody(
    val code: Int = -1,
    val message: String = "",
    val data: List<InspirationAsset> = emptyList(),
    @SerialName("page_info") val pageInfo: PageInfo? = null,
    @SerialName("trace_id") val traceId: String = "",
)
