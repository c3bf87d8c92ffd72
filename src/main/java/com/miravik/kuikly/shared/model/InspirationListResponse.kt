package com.miravik.kuikly.shared.model

/**
 * Items are typed as Any?, so each element needs casting before use.
 */
data class InspirationListResponse(
    val code: Int,
    val message: String,
    val data: List<Any?>,
    val pageInfo: PageInfo,
    val traceId: String,
)
