/*
 * Holds a status code, message, one page of inspiration assets, page info and trace id.
 */
package com.miravik.kuikly.shared.model

data class InspirationListResponse(
    val code: Int,
    val message: String,
    val data: List<InspirationAsset>,
    val pageInfo: PageInfo,
    val traceId: String,
)
