/*
 * Configures the drawer prompt text: the page's collapsed prompt, cut to two lines in white at
 * size 15, with fixed expand and collapse labels in 60% opaque white.
 */
package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.components.common.InlineExpandableTextAttr
import com.miravik.kuikly.shared.model.AssetItemUiModel
import com.tencent.kuikly.core.base.Color

internal class DrawerTextAttr(
    private val page: AssetPreviewPage,
    private val item: AssetItemUiModel,
) : (InlineExpandableTextAttr) -> Unit {
    override fun invoke(attr: InlineExpandableTextAttr) {
        attr.flex(1f)
        // A zero minimum width lets the text shrink inside the flex row instead of overflowing it.
        attr.minWidth(0f)
        attr.minHeight(48f)
        attr.text(page.collapsedDrawerPromptText(item))
        attr.collapsedLines(2)
        // The text always starts collapsed each time these attributes are applied.
        attr.expanded(false)
        attr.expandText("展开")
        attr.collapseText("收起")
        attr.alwaysShowAction(true)
        attr.manualToggle(true)
        attr.fontSize(15f)
        attr.lineHeight(24f)
        attr.actionSpacing(8f)
        attr.textColor(Color.WHITE)
        attr.actionColor(Color(0xFF, 0xFF, 0xFF, 0.6f))
    }
}
