package com.miravik.kuikly.shared.components.artwork

import com.tencent.kuikly.core.base.ViewContainer

/**
 * Blank input gives an empty string, and a leading @ is kept rather than doubled.
 */
internal fun artworkDisplayNickName(rawNickName: String): String {
    val trimmed = rawNickName.trim()
    if (trimmed.isBlank()) return ""
    return if (trimmed.startsWith("@")) trimmed else "@$trimmed"
}

private fun artworkCollapsedDisplayText(rawContent: String): String = decodeArtworkDisplayText(rawContent)

/**
 * Falls back only when the decoded primary text is blank.
 */
internal fun artworkCollapsedPreviewText(primaryText: String, fallbackText: String): String {
    val normalizedPrimary = artworkCollapsedDisplayText(primaryText)
    if (normalizedPrimary.isNotBlank()) {
        return normalizedPrimary
    }
    return artworkCollapsedDisplayText(fallbackText)
}

fun ViewContainer<*, *>.ArtworkInfoDrawer(init: ArtworkInfoDrawerView.() -> Unit) {
    addChild(ArtworkInfoDrawerView(), init)
}
