/*
 * Maps one JSON industry record, with the snake_case keys renamed to camelCase properties.
 */
package com.miravik.kuikly.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only industryId has no default, so decoding fails if industry_id is absent.
 */
@Serializable
data class IndustryItem(
    @SerialName("industry_id")
    val industryId: Long,
    @SerialName("display_name")
    val displayName: String = "",
    val status: String = "",
    @SerialName("parent_id")
    val parentId: Long = 0L,
    val level: Int = 0,
)
