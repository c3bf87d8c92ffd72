package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.model.AssetItemUiModel
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.View

internal class PreviewItemBody(
    private val pageWidth: Float,
    private val pageHeight: Float,
    private val ctx: AssetPreviewPage,
    private val item: AssetItemUiModel,
    private val mediaLayout: PreviewMediaLayout
) : (DivView) -> Unit {
    /**
     * Children are added in this order. Each vif gets its condition as a lambda, so the condition
     * can be re-checked, and the content exists only while it returns true.
     */
    override fun invoke(container: DivView) {
        container.attr { ItemSizeAttr(pageWidth = pageWidth, pageHeight = pageHeight)() }

        container.View { MediaLayoutView(ctx, item, pageWidth, pageHeight, mediaLayout)() }
        container.vif({ MediaCondition(ctx)() }) { MediaContent(ctx, item)() }
        container.View { FooterView(ctx, item)() }
        container.vif({ FooterCondition(ctx, item)() }) { FooterContent(ctx, item)() }
        container.vif({ BadgeCondition(ctx, item)() }) { BadgeContent(ctx, item)() }
        container.vif({ OverlayCondition(ctx, item)() }) { OverlayContent(ctx, item)() }
    }
}
