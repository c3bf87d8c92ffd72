/*
 * Holds one artwork asset record decoded from JSON by kotlinx.serialization, with each property
 * mapped to a snake_case key through @SerialName. Identifiers, type codes, the three counters and
 * created_at are read through ArtworkFlexibleStringSerializer, while the other fields use the
 * default serializers for their declared types. Every property has a default, so a key absent from
 * the payload takes that default instead of failing decoding. The nested meta and the optional
 * extra object are decoded by their own types.
 */
package com.miravik.kuikly.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Counters are kept as strings defaulting to "0", so code that needs numbers must parse them,
 * whereas fileSize is a Long defaulting to 0. The flags differ in JSON type: is_favorited, collect
 * and is_liked must be booleans, but is_share is an integer. meta falls back to a newly built
 * ArtworkInfoMeta() when its key is missing, while extra stays null.
 */
@Serializable
data class ArtworkInfoData(
    @SerialName("asset_id")
    @Serializable(with = ArtworkFlexibleStringSerializer::class)
    val assetId: String = "",
    @SerialName("account_id")
    @Serializable(with = ArtworkFlexibleStringSerializer::class)
    val accountId: String = "",
    @SerialName("asset_type")
    @Serializable(with = ArtworkFlexibleStringSerializer::class)
    val assetType: String = "",
    @SerialName("asset_sub_type")
    @Serializable(with = ArtworkFlexibleStringSerializer::class)
    val assetSubType: String = "",
    @SerialName("source_type")
    @Serializable(with = ArtworkFlexibleStringSerializer::class)
    val sourceType: String = "",
    @SerialName("task_id")
    @Serializable(with = ArtworkFlexibleStringSerializer::class)
    val taskId: String = "",
    @SerialName("task_type")
    @Serializable(with = ArtworkFlexibleStringSerializer::class)
    val taskType: String = "",
    @SerialName("status")
    val status: String = "",
    @SerialName("title")
    val title: String = "",
    @SerialName("cdn_url")
    val cdnUrl: String = "",
    @SerialName("preview_cdn_url")
    val previewCdnUrl: String = "",
    @SerialName("watermarked_cdn_url")
    val watermarkedCdnUrl: String = "",
    @SerialName("cover_image_url")
    val coverImageUrl: String = "",
    @SerialName("like_count")
    @Serializable(with = ArtworkFlexibleStringSerializer::class)
    val likeCount: String = "0",
    @SerialName("favorite_count")
    @Serializable(with = ArtworkFlexibleStringSerializer::class)
    val favoriteCount: String = "0",
    @SerialName("forward_count")
    @Serializable(with = ArtworkFlexibleStringSerializer::class)
    val forwardCount: String = "0",
    @SerialName("file_name")
    val fileName: String = "",
    @SerialName("file_type")
    val fileType: String = "",
    @SerialName("file_size")
    val fileSize: Long = 0,
    @SerialName("file_sha1")
    val fileSha1: String = "",
    @SerialName("file_md5")
    val fileMd5: String = "",
    @SerialName("is_favorited")
    val isFavorited: Boolean = false,
    @SerialName("collect")
    val collect: Boolean = false,
    @SerialName("is_liked")
    val isLiked: Boolean = false,
    @SerialName("is_share")
    val isShare: Int = 0,
    @SerialName("created_at")
    @Serializable(with = ArtworkFlexibleStringSerializer::class)
    val createdAt: String = "",
    @SerialName("meta")
    val meta: ArtworkInfoMeta = ArtworkInfoMeta(),
    @SerialName("extra")
    val extra: ArtworkSourceExtra? = null,
)
