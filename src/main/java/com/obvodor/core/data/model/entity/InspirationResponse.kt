/*
 * Holds one asset record as a data class with identifiers, file hashes and size, visibility and
 * watermark flags, timestamps, and nested Extra, Meta and Sync values. Only the three CDN URLs and
 * meta are var, so they can be reassigned on an existing instance.
 */
package com.obvodor.core.data.model.entity

/**
 * The three counts are the only nullable properties and default to null, so a caller may omit
 * them; every other argument is required.
 */
data class InspirationResponse(
    val account_id: String,
    val asset_id: String,
    val asset_sub_type: String,
    val asset_tags: List<Any>,
    val asset_type: String,
    val asset_version: String,
    var cdn_url: String,
    var watermarked_cdn_url: String,
    var preview_cdn_url: String,
    val channel_type: String,
    val content: String,
    val cover_image_asset_id: String,
    val cover_image_url: String,
    val like_count: String? = null ,
    val favorite_count: String? = null,
    val forward_count: String? = null,
    val created_at: String,
    val deleted_at: String,
    val explicit_watermark_status: String,
    val extra: Extra,
    val file_md5: String,
    val file_name: String,
    val file_sha1: String,
    val file_size: Int,
    val file_type: String,
    val has_watermark: Boolean,
    val in_material_lib: Boolean,
    val is_visible: Boolean,
    var meta: Meta,
    val source_type: String,
    val status: String,
    val sync: Sync,
    val tags: List<Any>,
    val task_id: String,
    val task_type: String,
    val title: String,
    val updated_at: String
)
