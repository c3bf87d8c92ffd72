/*
 * Ready only when the item succeeded, is a video, and has a non-blank media URL, checked on each
 * invoke.
 */
package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.model.AssetItemStatus
import com.miravik.kuikly.shared.model.AssetItemUiModel

internal class VideoPreviewReadyCondition(
    private val item: AssetItemUiModel,
) : () -> Boolean {
    override fun invoke(): Boolean {
        return item.status == AssetItemStatus.SUCCESS &&
            item.isVideoItem() &&
            item.mediaUrl.isNotBlank()
    }
}
