/*
 * Each time it is invoked, reports whether the page has a nine-grid preview for the given item.
 */
package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.model.AssetItemUiModel

internal class HasNineGridPreviewCondition(
    private val page: AssetPreviewPage,
    private val item: AssetItemUiModel,
) : () -> Boolean {
    override fun invoke(): Boolean = page.hasNineGridPreview(item)
}
