/*
 * Holds one immutable record of string, number, flag and list values, with no behaviour beyond
 * what a Kotlin data class generates: equality, hashing, copy and toString over every constructor
 * property.
 */
package com.obvodor.core.data.model.entity

/**
 * Every property except shot_split_material, payload_info, is_like and brief must be passed, and
 * those four default to null or false. Only categories has a typed element, so elements of the
 * other lists must be checked and cast before use.
 */
data class Extra(
    val aigc_type: Int,
    val categories: List<Category>,
    val drama_id: String,
    val drama_media_id: String,
    val grid_image_count: Int,
    val image_generation: String,
    val image_id: String,
    val industry_id: String,
    val industry_name: String,
    val materials: List<Any>,
    val media_generation: String,
    val media_id: String,
    val model_name: String,
    val model_version: String,
    val negative_prompt: String,
    val org_asset_id: String,
    val original_file_md5: String,
    val original_file_name: String,
    val original_file_sha1: String,
    val parent_asset_id: String,
    val positive_prompt: String,
    val product_id: String,
    val product_name: String,
    val products: List<Any>,
    val review_repair_types: List<Any>,
    val script_struct: List<Any>,
    val sell_points: List<Any>,
    val shot_split_material: Any? = null,
    val similar_asset_ids: List<Any>,
    val source_asset_ids: List<Any>,
    val sub_asset_tag_keys: List<Any>,
    val sub_task_id: String,
    val suitable_categories: List<Any>,
    val task_id: String,
    val task_sub_type: String,
    val task_type: String,
    val transforms: List<Any>,
    val payload_info: PayloadInfo? = null,
    val is_like: Boolean = false,
    val brief: String? = null
)
