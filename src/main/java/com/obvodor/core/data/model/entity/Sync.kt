/*
 * Groups image, video and material ids with an untyped sync_to_types list.
 */
package com.obvodor.core.data.model.entity

data class Sync(
    val chuangliang_material_id: String,
    val image_id: String,
    val sync_to_types: List<Any>,
    val video_id: String
)
