package com.miravik.kuikly.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 作品列表分页响应 body 数据模型。
 */
@Serializable
data class ArtworkPageBody(
    val code: Int = -1,
    val message: String = "",
    val data: List<ArtworkInfoData> = emptyList(),
    @SerialName("page_info")
    val pageInfo: ArtworkPageInfo? = null,
    @SerialName("trace_id")
    val traceId: String = ""
)
