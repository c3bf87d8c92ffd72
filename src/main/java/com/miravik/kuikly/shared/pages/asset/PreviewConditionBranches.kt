/*
 * Chooses which preview body to render for one item through a chain of conditional directives
 * checked in order: ready content, then media, then unavailable, then a status-based fallback.
 * Only the first branch whose condition holds is shown, so the order of the vif and velseif calls
 * sets their priority.
 */
package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.model.AssetItemUiModel
import com.tencent.kuikly.core.directives.velse
import com.tencent.kuikly.core.directives.velseif
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.views.DivView

/**
 * 预览页 条件渲染 分支容器
 *
 * @param ctx 预览页
 * @param item 当前预览项
 * @param pageWidth 页面宽度
 * @param pageHeight 页面高度
 * @param mediaLayout 媒体布局
 */
internal class PreviewConditionBranches(
    private val ctx: AssetPreviewPage,
    private val item: AssetItemUiModel,
    private val pageWidth: Float,
    private val pageHeight: Float,
    private val mediaLayout: PreviewMediaLayout,
) :
    ViewAttr<DivView>() {
    override fun body(view: DivView) {
        view.attr(PreviewRootAttr)

        view.vif(ReadyCondition(ctx, item), ReadyView(ctx, item, pageWidth, pageHeight))

        view.velseif(MediaCondition(item), MediaView(mediaLayout, ctx, item))

        view.velseif(UnavailableCondition(item, ctx), UnavailableView(pageWidth, pageHeight, item, ctx, mediaLayout))

        // The fallback branch does its own split between failed and not-yet-previewable items.
        view.velse(PreviewStatusBranch(item, pageWidth, pageHeight, ctx))
    }
}
