/*
 * Holds one record decoded from snake_case JSON, where the same flat class can carry task fields,
 * asset fields or both. Every property has a default, so a JSON object that leaves out any key
 * still decodes, and that field keeps its empty, zero, false, null or default-object value. Many
 * string, long and flag fields are routed through custom serializers rather than the built-in
 * ones. The type nests itself through its list of sub-tasks, so a task tree decodes in one pass.
 */
package com.miravik.kuikly.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * The payload fields stay as raw JsonElement trees and are not decoded into typed classes, so
 * callers must walk them by hand, and null means the key was absent. The like, favorite and
 * forward counts are strings that default to "0" rather than "", so a missing count reads as zero,
 * while the file size is a Long defaulting to 0L. The share flag is an Int, not a Boolean like the
 * liked and favorited flags. Because all properties are vals in a data class, any change means
 * building a new instance, for example with copy.
 */
@Serializable
data class AssetSourceItem(
    // ========== Task fields ==========
    @SerialName("task_id") @Serializable(with = ArtworkFlexibleStringSerializer::class)
    val taskId: String = "",
    @SerialName("task_title") val taskTitle: String = "",
    @SerialName("account_id") @Serializable(with = ArtworkFlexibleStringSerializer::class)
    val accountId: String = "",
    @SerialName("task_type") @Serializable(with = ArtworkFlexibleStringSerializer::class)
    val taskType: String = "",
    @SerialName("sub_task_type") @Serializable(with = ArtworkFlexibleStringSerializer::class)
    val subTaskType: String = "",
    @SerialName("display_status") @Serializable(with = ArtworkFlexibleStringSerializer::class)
    val displayStatus: String = "",
    @SerialName("display_msg") val displayMsg: String = "",
    @SerialName("error_code") @Serializable(with = ArtworkFlexibleStringSerializer::class)
    val errorCode: String = "",
    @SerialName("error_msg") val errorMsg: String = "",
    @SerialName("created_time") @Serializable(with = ArtworkFlexibleStringSerializer::class)
    val createdTime: String = "",
    @SerialName("last_mod_time") @Serializable(with = ArtworkFlexibleStringSerializer::class)
    val lastModTime: String = "",
    @SerialName("created_at") @Serializable(with = ArtworkFlexibleStringSerializer::class)
    val createdAt: String = "",
    @SerialName("updated_at") @Serializable(with = ArtworkFlexibleStringSerializer::class)
    val updatedAt: String = "",
    val progress: AssetTaskProgress = AssetTaskProgress(),
    @SerialName("sub_tasks") val subTasks: List<AssetSourceItem> = emptyList(),
    @SerialName("payload_info")
    val payloadInfo: JsonElement? = null,
    val payload: JsonElement? = null,
    @SerialName("result_info") val resultInfo: AssetTaskResultInfo? = null,
    // ========== Asset fields ==========
    @SerialName("asset_id") @Serializable(with = ArtworkFlexibleStringSerializer::class)
    val assetId: String = "",
    @SerialName("asset_type") @Serializable(with = ArtworkFlexibleStringSerializer::class)
    val assetType: String = "",
    @SerialName("asset_sub_type") @Serializable(with = ArtworkFlexibleStringSerializer::class)
    val assetSubType: String = "",
    @SerialName("source_type") @Serializable(with = ArtworkFlexibleStringSerializer::class)
    val sourceType: String = "",
    val status: String = "",
    val title: String = "",
    @SerialName("cdn_url") val cdnUrl: String = "",
    @SerialName("cover_image_url") val coverImageUrl: String = "",
    @SerialName("preview_cdn_url") val previewCdnUrl: String = "",
    @SerialName("watermarked_cdn_url") val watermarkedCdnUrl: String = "",
    @SerialName("like_count") @Serializable(with = ArtworkFlexibleStringSerializer::class)
    val likeCount: String = "0",
    @SerialName("favorite_count") @Serializable(with = ArtworkFlexibleStringSerializer::class)
    val favoriteCount: String = "0",
    @SerialName("forward_count") @Serializable(with = ArtworkFlexibleStringSerializer::class)
    val forwardCount: String = "0",
    @SerialName("file_name") val fileName: String = "",
    @SerialName("file_type") val fileType: String = "",
    @SerialName("file_size") @Serializable(with = FlexibleLongSerializer::class)
    val fileSize: Long = 0L,
    @SerialName("file_sha1") val fileSha1: String = "",
    @SerialName("file_md5") val fileMd5: String = "",
    val content: String = "",
    @SerialName("is_favorited") val isFavorited: Boolean = false,
    @SerialName("is_liked") val isLiked: Boolean = false,
    @SerialName("is_share") @Serializable(with = FlexibleFlagIntSerializer::class)
    val isShare: Int = 0,
    val meta: AssetMeta = AssetMeta(),
    val extra: AssetSourceExtra? = null,
)
