/*
 * Maps generation types to bundled icon assets and estimates pixel widths for inline prompt tags
 * as fixed chrome padding plus a per-character text estimate, so the prompt input can reserve room
 * for a skill tag and an option tag.
 */
package com.miravik.kuikly.shared.pages.creation

import com.tencent.kuikly.core.base.attr.ImageUri

internal fun generationAsset(name: String): ImageUri = ImageUri.commonAssets("generation/$name")

/**
 * Branches match in order, so textureMode only matters for types 49 and 48; any other pair yields
 * text_to_image.png.
 */
internal fun sourceIconAsset(assetType: Int, textureMode: Int): String {
    return when {
        assetType == 49 && textureMode == 1 -> "image_to_video.png"
        assetType == 49 -> "text_to_video.png"
        assetType == 48 && textureMode == 1 -> "image_to_image.png"
        else -> "text_to_image.png"
    }
}

internal fun generationPromptInlineTagWidth(
    title: String,
    hasIcon: Boolean,
    hasTrailingAction: Boolean,
): Float {
    return generationPromptInlineTagChromeWidth(hasIcon, hasTrailingAction) + generationPromptInlineTagTextWidth(title)
}

private fun generationPromptInlineTagChromeWidth(hasIcon: Boolean, hasTrailingAction: Boolean): Float {
    // With an icon and a trailing action the chrome is 28 + 18 + 6 = 52 before any text width.
    val contentPadding = if (hasIcon) (4f + 20f + 4f) else 6f
    val trailingPadding = if (hasTrailingAction) (4f + 8f + 6f) else 0f
    return contentPadding + trailingPadding + 6f
}

internal fun generationPromptInlineTagTextWidth(title: String): Float =
    generationEstimatedTextWidth(title, 15f, 0.68f) + 8f

internal fun generationPromptInputLineHeight(): Float = 25f

internal fun generationPromptInlineTagsReservedWidth(skillTitle: String, optionLabel: String): Float {
    return generationPromptInlineTagWidth(skillTitle, true, false) +
        8f +
        generationPromptInlineTagWidth(optionLabel, false, true) +
        12f
}

internal fun generationEstimatedTextWidth(
    text: String,
    fontSize: Float,
    narrowCharRatio: Float = 0.5f,
): Float {
    // Sums in Double, charging spaces 0.28 of fontSize, ASCII the narrow ratio, all else a full
    // fontSize; "a 中" at 15 with 0.5 gives 7.5 + 4.2 + 15 = 26.7, and an empty string gives 0.
    return text.fold(0.0) { width, char ->
        width + when {
            char == ' ' -> fontSize * 0.28f
            char.code <= 0x7F -> fontSize * narrowCharRatio
            else -> fontSize
        }
    }.toFloat()
}
