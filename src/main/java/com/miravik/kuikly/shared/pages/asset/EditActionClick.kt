/*
 * Click handler for edit: makes this item the page's current item, then runs handleEdit in a
 * coroutine on the page's lifecycle scope.
 */
package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.model.AssetItemUiModel
import com.tencent.kuikly.core.coroutines.launch

internal class EditActionClick(
    private val page: AssetPreviewPage,
    private val item: AssetItemUiModel,
) : () -> Unit {
    override fun invoke() {
        // handleEdit takes no item, so the page must point at this one before the launch.
        page.ensureCurrentItem(item)
        page.lifecycleScope.launch { page.handleEdit() }
    }
}
