/*
 * Immutable record of size, id, url, two flags and integer review_status.
 */
package com.obvodor.core.data.model.entity

data class Resource(
    val has_watermark: Boolean,
    val height: Int,
    val id: String,
    val in_material_lib: Boolean,
    val review_status: Int,
    val url: String,
    val width: Int
)
