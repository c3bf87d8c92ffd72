/*
 * Immutable data class holding the inputs of one ranking collect request.
 */
package com.miravik.kuikly.shared.repository

data class RankingCollectRequest(
    val rankingId: String,
    val creativeType: String,
    val collect: Boolean,
    val dayAggregation: Int,
    val date: String,
    val userId: String
)
