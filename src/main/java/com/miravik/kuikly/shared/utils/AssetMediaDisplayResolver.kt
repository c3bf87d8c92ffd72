/*
 * Picks the one URL an asset tile shows, using the trimmed thumbnail for videos or a blank media
 * URL, else the trimmed media URL.
 */
package com.miravik.kuikly.shared.utils

import com.miravik.kuikly.shared.model.AssetItemUiModel

/**
 * 资产媒体展示优先级统一入口。
 * 普通资产：有 mediaUrl 时优先显示原图，否则用 thumbnailUrl。
 * 视频资产：走 thumbnailUrl。
 */
fun resolveAssetDisplaySource(item: AssetItemUiModel): String {
    val normalizedMediaUrl = item.mediaUrl.trim()
    val normalizedThumbnailUrl = item.thumbnailUrl.trim()
    // A video keeps its thumbnail even when mediaUrl is set; a blank thumbnail comes back blank.
    return if (item.type == "video" || normalizedMediaUrl.isBlank()) {
        normalizedThumbnailUrl
    } else {
        normalizedMediaUrl
    }
}
