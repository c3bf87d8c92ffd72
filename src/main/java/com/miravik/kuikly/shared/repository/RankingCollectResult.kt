/*
 * Ranking collect outcome; only success and message are public properties.
 */
package com.miravik.kuikly.shared.repository

data class RankingCollectResult(
    val success: Boolean,
    private val code: Int,
    val message: String,
    private val collect: Boolean
)
