/*
 * Holds one decoded page of asset source items with its paging info and trace id; each field has a
 * default, so absent JSON keys still decode.
 */
package com.miravik.kuikly.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AssetSourcePageBody(
    val code: Int = -1,
    val message: String = "",
    val data: List<AssetSourceItem> = emptyList(),
    @SerialName("page_info")
    val pageInfo: PageInfo? = null,
    @SerialName("trace_id")
    val traceId: String = "",
)
