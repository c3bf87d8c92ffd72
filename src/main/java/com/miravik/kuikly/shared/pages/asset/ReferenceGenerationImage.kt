/*
 * Immutable value holding an image URL, asset id, resource type and size; width and height default
 * to 0.
 */
package com.miravik.kuikly.shared.pages.asset

internal data class ReferenceGenerationImage(
    val imageUrl: String,
    val assetId: String,
    val resourceType: String = "RESOURCE_TYPE_ASSET",
    val width: Int = 0,
    val height: Int = 0
)
