/*
 * Holds one reference image's url with its width and height.
 */
package com.miravik.kuikly.shared.model

data class ArtworkReferImageInfo(
    val url: String,
    val width: Int,
    val height: Int
)
