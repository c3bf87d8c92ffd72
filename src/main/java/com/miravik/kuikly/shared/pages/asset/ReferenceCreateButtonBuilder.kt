/*
 * Adds a side action button that starts reference generation for one item, and disables it while a
 * page action is loading.
 */
package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.model.AssetItemUiModel
import com.tencent.kuikly.core.coroutines.launch
import com.tencent.kuikly.core.directives.ConditionView

internal class ReferenceCreateButtonBuilder(
    private val page: AssetPreviewPage,
    private val item: AssetItemUiModel,
) : (ConditionView) -> Unit {
    override fun invoke(view: ConditionView) {
        // The top offset sits 165 below the status bar (17 + 148); for example, a 44 status bar
        // gives 209.
        view.PreviewSideActionButton(
            label = "参考生图",
            icon = "asset_preview_reference_create.png",
            enabled = !page.isActionLoading,
            top = view.pager.pageData.statusBarHeight +
                17f +
                148f,
        ) {
            // handleReferenceGeneration takes no item, so this item is first passed to
            // ensureCurrentItem.
            page.ensureCurrentItem(item)
            // Runs in the page's lifecycle scope, so the click returns at once while generation
            // proceeds.
            page.lifecycleScope.launch {
                page.handleReferenceGeneration()
            }
        }
    }
}
