/*
 * Holds a brand's display name together with its image URL.
 */
package com.miravik.kuikly.shared.pages.material

data class BrandIntro(
    val brandName: String,
    val brandImgUrl: String
)
