/*
 * Holds one activity's settings as a kotlinx.serialization data class, so it can be read from or
 * written to JSON.
 */
package com.miravik.kuikly.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id, name and url have no default, so decoding fails without them. Five snake_case keys such
 * as asset_id map to camelCase properties. A missing payload decodes as ActivityPayload().
 */
@Serializable
data class ActivityConfig(
    val id: String,
    val name: String,
    val description: String = "",
    val url: String,
    @SerialName("asset_id") val assetId: Int? = null,
    @SerialName("cover_url") val coverUrl: String? = null,
    @SerialName("account_id") val accountId: Long? = null,
    @SerialName("task_type") val taskType: String = "",
    @SerialName("task_sub_type") val taskSubType: String = "",
    val payload: ActivityPayload = ActivityPayload(),
    val width: Float = 0f,
    val height: Float = 0f,
)
