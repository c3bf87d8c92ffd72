/*
 * Step counters with a float percentage and status string; immutable.
 */
package com.obvodor.core.data.model.entity

data class Progress(
    val current_step: Int,
    val percentage: Float,
    val status: String,
    val total_steps: Int
)
