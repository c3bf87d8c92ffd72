/*
 * Click handler for publish: makes this item current, then runs handlePublish in a coroutine on
 * the page's lifecycle scope.
 */
package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.model.AssetItemUiModel
import com.tencent.kuikly.core.coroutines.launch

internal class PublishActionClick(
    private val page: AssetPreviewPage,
    private val item: AssetItemUiModel,
) : () -> Unit {
    override fun invoke() {
        // handlePublish takes no item, so the page must be switched first.
        page.ensureCurrentItem(item)
        page.lifecycleScope.launch { page.handlePublish() }
    }
}
