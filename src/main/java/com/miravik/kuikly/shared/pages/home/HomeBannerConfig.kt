/*
 * Describes one serializable home banner entry; because every field has a default, keys missing
 * from the input decode as empty, zero, null or a new ActivityPayload.
 */
package com.miravik.kuikly.shared.pages.home

import com.miravik.kuikly.shared.model.ActivityPayload
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The task fields map to the snake_case keys task_type and task_sub_type and stay null when those
 * keys are absent.
 */
@Serializable
data class HomeBannerConfig(
    val id: String = "",
    val description: String = "",
    val url: String = "",
    val width: Float = 0f,
    val height: Float = 0f,
    @SerialName("task_type")
    val taskType: Int? = null,
    @SerialName("task_sub_type")
    val taskSubType: Int? = null,
    val payload: ActivityPayload = ActivityPayload(),
)
