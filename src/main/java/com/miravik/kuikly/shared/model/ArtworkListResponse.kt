/*
 * Plain holder of rows and page info, with no serialization annotations or defaults.
 */
package com.miravik.kuikly.shared.model

data class ArtworkListResponse(
    val code: Int,
    val message: String,
    val data: List<ArtworkInfoData>,
    val pageInfo: ArtworkPageInfo,
    val traceId: String
)
