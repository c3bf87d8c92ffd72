/*
 * Describes an activity's generation request for kotlinx.serialization, with @SerialName mapping
 * snake_case JSON keys onto camelCase properties.
 */
package com.miravik.kuikly.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each property defaults to null, so JSON that lacks any of these keys still decodes.
 */
@Serializable
data class ActivityPayload(
    @SerialName("generate_num") val generateNum: Int? = null,
    val prompt: String? = null,
    @SerialName("target_height") val targetHeight: Int? = null,
    @SerialName("target_width") val targetWidth: Int? = null,
    val model: String? = null,
    @SerialName("task_type") val taskType: Int? = null,
    @SerialName("task_sub_type") val taskSubType: Int? = null,
    @SerialName("refer_images") val referImages: List<ReferImage>? = null,
)
