package com.miravik.kuikly.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 灵感素材信息
 */
@Serializable
data class InspirationAsset(
    @SerialName("asset_id")
    val assetId: String,
    @SerialName("account_id")
    val accountId: String = "",
    @SerialName("asset_type")
    val assetType: String,
    @SerialName("asset_sub_type")
    val assetSubType: String = "",
    @SerialName("source_type")
    val sourceType: String = "2",
    @SerialName("task_id")
    val taskId: String = "",
    @SerialName("task_type")
    val taskType: String = "",
    val status: String = "1",
    val title: String = "",
    @SerialName("cdn_url")
    val cdnUrl: String = "",
    @SerialName("cover_image_url")
    val coverImageUrl: String = "",
    @SerialName("preview_cdn_url")
    val previewCdnUrl: String = "",
    @SerialName("multi_image_urls")
    val multiImageUrls: List<String> = emptyList(),
    @SerialName("watermarked_cdn_url")
    val watermarkedCdnUrl: String = "",
    @SerialName("like_count")
    val likeCount: String = "0",
    @SerialName("favorite_count")
    val favoriteCount: String = "0",
    val collect: Boolean = false,
    @SerialName("forward_count")
    val forwardCount: String = "0",
    @SerialName("file_name")
    val fileName: String = "",
    @SerialName("file_type")
    val fileType: String = "",
    @SerialName("file_size")
    val fileSize: Long = 0,
    val content: String = "",
    val meta: AssetMeta = AssetMeta(),
    val extra: InspirationAssetExtra? = null,
    val tags: List<String>? = null,
    @SerialName("created_at")
    val createdAt: String? = null,
    @SerialName("updated_at")
    val updatedAt: String? = null,
    val rankingItem: RankingItem? = null
)
