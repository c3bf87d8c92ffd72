/*
 * Immutable record of eleven string fields plus a nested Extra value; generated equality compares
 * all twelve properties, none nullable.
 */
package com.obvodor.core.data.model.entity

data class InspirationBean(
    val cdn_url: String,
    val channel_type: String,
    val content: String,
    val cover_image_asset_id: String,
    val cover_image_url: String,
    val created_at: String,
    val deleted_at: String,
    val explicit_watermark_status: String,
    val extra: Extra,
    val file_md5: String,
    val file_name: String,
    val file_sha1: String
)
