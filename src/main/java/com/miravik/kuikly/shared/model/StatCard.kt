/*
 * Holds the four display strings of one statistic card, none with a default.
 */
package com.miravik.kuikly.shared.model

data class StatCard(
    val label: String,
    val value: String,
    val prefix: String,
    val highlight: String,
)
