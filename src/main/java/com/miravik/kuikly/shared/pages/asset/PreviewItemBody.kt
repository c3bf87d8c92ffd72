/*
 * Builds the body of one preview item on a full-page background. Exactly one media branch is
 * shown, checked in this order: nine-grid pages, ready video, previewable image, otherwise a
 * status view. An overlay row sits on top while the info drawer is not expanded. The share, redraw
 * and reference-create buttons each appear on their own when their checks pass.
 */
package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.model.AssetItemUiModel
import com.tencent.kuikly.core.directives.velse
import com.tencent.kuikly.core.directives.velseif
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
    override fun invoke(container: DivView) {
        container.attr(PreviewBackgroundAttr(pageWidth, pageHeight))
        // vif, velseif and velse form a single chain, so only the first true condition renders. A
        // nine-grid item therefore never reaches the video or image branches.
        container.vif(HasNineGridPreviewCondition(ctx, item), NineGridPreviewRenderer(ctx, item, pageWidth, pageHeight))
        container.velseif(VideoPreviewReadyCondition(item), AssetPreviewPageInspirationVideoBranch(ctx, item, mediaLayout))
        container.velseif(
            AssetPreviewPageCanShowPreview(ctx, item),
            AssetPreviewPageZoomableImageBranch(ctx, item, mediaLayout, pageWidth, pageHeight),
        )
        container.velse(PreviewStatusBranch(item, pageWidth, pageHeight, ctx))
        container.vif(InfoDrawerNotExpanded(ctx)) {
            View {
                attr(PreviewOverlayAttr)
                View(AssetPreviewRow(ctx, item))
            }
        }
        container.vif(ShareEnabledCheck(ctx, item), ShareButtonBranch(ctx, item))
        container.vif(RedrawEnabledCheck(ctx, item), RedrawButtonBranch(ctx, item))
        container.vif(CanGenerateReferenceCondition(ctx, item), ReferenceCreateButtonBuilder(ctx, item))
    }
}
