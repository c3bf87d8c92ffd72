/*
 * Serializable follow-list response body; absent fields default to code -1, empty data and null
 * page info, and snake_case keys map through SerialName.
 */
package com.miravik.kuikly.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ProfileFollowListBody(
    val code: Int = -1,
    val message: String = "",
    val data: List<ProfileFollowUserData> = emptyList(),
    @SerialName("page_info")
    val pageInfo: PageInfo? = null,
    @SerialName("trace_id")
    val traceId: String = "",
)
