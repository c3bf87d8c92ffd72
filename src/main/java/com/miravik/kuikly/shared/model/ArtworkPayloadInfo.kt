/*
 * Describes a generation request; only prompt and referImages are readable outside, and the other
 * fields stay private.
 */
package com.miravik.kuikly.shared.model

data class ArtworkPayloadInfo(
    private val generateNum: Int?,
    private val model: String,
    private val negativePrompt: String,
    val prompt: String,
    private val targetHeight: Int?,
    private val targetWidth: Int?,
    private val upgradeStatus: Int?,
    val referImages: List<ArtworkReferImageInfo>
)
