package com.miravik.kuikly.shared.components.common

import com.tencent.kuikly.core.base.ComposeAttr

class NineGridPreviewPanelAttr internal constructor(private val panel: NineGridPreviewPanel) : ComposeAttr() {
    var imageUrls: List<String> = emptyList()
    var pageWidth: Float = 375f
    var showComposedThumbnail: Boolean = true

    internal fun effectiveUrls(): List<String> {
        return imageUrls
            .asSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .map { url ->
                if (url.startsWith("http://", ignoreCase = true)) "https://${url.substring(7)}" else url
            }
            .take(9)
            .toList()
    }
}
