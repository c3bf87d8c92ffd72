/*
 * Acts as a no-argument Boolean check for one item; because of the short-circuit, the page is
 * asked for the preview URL only when the status is SUCCESS.
 */
package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.model.AssetItemStatus
import com.miravik.kuikly.shared.model.AssetItemUiModel

/**
 * 判断是否可展示图片预览：资源状态为成功且预览图地址非空白。
 */
internal class AssetPreviewPageCanShowPreview(
    private val page: AssetPreviewPage,
    private val item: AssetItemUiModel,
) : () -> Boolean {
    override fun invoke(): Boolean {
        return item.status == AssetItemStatus.SUCCESS && page.previewImageUrl(item).isNotBlank()
    }
}
