package com.miravik.kuikly.shared.components.inspiration.inspirationList

import com.miravik.kuikly.shared.model.InspirationAsset

/**
 * 返回选择结果：用户选中的素材与当前 Tab
 */
data class InspirationTabSelection(
    val asset: InspirationAsset,
    val tabIndex: Int,
    val loadedPage: Int,
    val items: List<InspirationAsset>
)
