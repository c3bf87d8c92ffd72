/*
 * Serializable hot-activity entry in which every field has a default, so absent JSON keys decode
 * to empty strings, nulls, zero sizes or a default ActivityPayload; the snake_case keys map to
 * assetId, taskType and taskSubType.
 */
package com.miravik.kuikly.shared.pages.home

import com.miravik.kuikly.shared.model.ActivityPayload
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HomeHotActivityConfig(
    val id: String = "",
    val name: String = "",
    val description: String = "",
    val url: String = "",
    @SerialName("asset_id") val assetId: Long? = null,
    @SerialName("task_type") val taskType: Int? = null,
    @SerialName("task_sub_type") val taskSubType: Int? = null,
    val payload: ActivityPayload = ActivityPayload(),
    val width: Float = 0f,
    val height: Float = 0f
)
