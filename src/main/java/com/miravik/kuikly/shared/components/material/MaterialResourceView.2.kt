package com.miravik.kuikly.shared.components.material

import com.tencent.kuikly.core.base.ViewContainer

/**
 * Returns (width, height, flag). The flag is false only for full screen and square images. Heights
 * 219 and 293 do not scale with baseWidth.
 */
internal fun computeMaterialMediaLayout(
    assetType: String,
    mediaWidth: Int,
    mediaHeight: Int,
    ratioType: String,
    baseWidth: Float,
    baseHeight: Float,
    isFullScreen: Boolean
): Triple<Float, Float, Boolean> {
    // Full screen ignores ratio and media size entirely.
    if (isFullScreen) {
        return Triple(baseWidth, baseHeight, false)
    }
    return when (materialResolveRatio(assetType, mediaWidth, mediaHeight, ratioType)) {
        "16:9" -> Triple(baseWidth, 219f, true)
        "video:4:3" -> Triple(baseWidth, 293f, true)
        "image:1:1" -> Triple(baseWidth, baseWidth, false)
        "9:16" -> Triple(baseWidth, baseHeight, true)
        else -> {
            if (mediaWidth > 0 && mediaHeight > 0) {
                Triple(baseWidth, baseWidth / (mediaWidth.toFloat() / mediaHeight.toFloat()), true)
            } else {
                Triple(baseWidth, 269f, true)
            }
        }
    }
}

fun materialResolveRatio(
    assetType: String,
    mediaWidth: Int,
    mediaHeight: Int,
    ratioType: String
): String {
    // Accepts forms like ASSET_RATIO_TYPE_16_9, RATIO_TYPE_16_9 or 16:9
    val normalized = ratioType.trim().uppercase()
        .removePrefix("ASSET_RATIO_TYPE_")
        .removePrefix("RATIO_TYPE_")
        .replace('_', ':')
    // After normalizing, "asset_ratio_type_16_9" becomes "16:9". Pairs not listed below, such as
    // 3:4, collapse to 16:9, even portrait ones.
    if (Regex("^\\d+:\\d+$").matches(normalized)) {
        return when (assetType) {
            "image" -> when (normalized) {
                "1:1" -> "image:1:1"
                "9:16" -> "9:16"
                "16:9" -> "16:9"
                else -> "16:9"
            }
            "video" -> when (normalized) {
                "9:16" -> "9:16"
                "16:9" -> "16:9"
                "4:3" -> "video:4:3"
                else -> "16:9"
            }
            else -> "16:9"
        }
    }
    // Only used when ratioType is not an N:M pair. Each ratio must fall within 0.1 of its target.
    if (mediaWidth > 0 && mediaHeight > 0) {
        val ratio = mediaWidth.toFloat() / mediaHeight.toFloat()
        return when {
            // Checks run in order. A 1000x1000 video gives ratio 1, matches nothing specific and
            // falls to 16:9.
            assetType == "image" && kotlin.math.abs(ratio - 1f) <= 0.1f -> "image:1:1"
            kotlin.math.abs(ratio - 9f / 16f) <= 0.1f -> "9:16"
            assetType == "video" && kotlin.math.abs(ratio - 4f / 3f) <= 0.1f -> "video:4:3"
            kotlin.math.abs(ratio - 16f / 9f) <= 0.1f -> "16:9"
            ratio >= 1f -> "16:9"
            else -> "9:16"
        }
    }
    // No usable ratio string and no positive dimensions defaults to 16:9.
    return "16:9"
}

fun ViewContainer<*, *>.MaterialResourceView(init: MaterialResourceView.() -> Unit) {
    addChild(MaterialResourceView(), init)
}
