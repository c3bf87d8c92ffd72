/*
 * Holds one asset item as an immutable serializable value for display: IDs, media links, task
 * progress, size, prompt text and an optional nine-grid relation. When decoding, only id, title,
 * type and status are required, and absent fields take their defaults.
 */
package com.miravik.kuikly.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * cdnUrl and resourceUrl use the keys cdn_url and resource_url, and every other property uses its
 * own name, so renaming a property changes the serialized form.
 */
@Serializable
data class AssetItemUiModel(
    val id: String,
    val title: String,
    val type: String,
    val status: AssetItemStatus,
    val thumbnailUrl: String = "",
    val mediaUrl: String = "",
    @SerialName("cdn_url")
    val cdnUrl: String = "",
    @SerialName("resource_url")
    val resourceUrl: String = "",
    val progress: Int = 0,
    val statusText: String = "",
    val isQueueing: Boolean = false,
    val taskId: String = "",
    val subTaskId: String? = null,
    val assetId: String? = null,
    val accountId: String = "",
    val taskType: String = "",
    val subTaskType: String = "",
    val createdTime: String = "",
    val width: Int = 0,
    val height: Int = 0,
    val prompt: String = "",
    val referImageUrl: String = "",
    val payloadJson: String = "",
    val brief: String = "",
    val isShare: Int = 0,
    val isParentPlaceholder: Boolean = false,
    val nineGridRelation: AssetNineGridRelation? = null,
)
