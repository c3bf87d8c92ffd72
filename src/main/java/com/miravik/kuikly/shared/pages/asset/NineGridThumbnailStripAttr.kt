/*
 * Places a horizontal thumbnail scroller 48 high, 16 in from the left at the given top, and raises
 * it with zIndex 11. It hides the indicator and bounce, and its scrolling neither passes to nor
 * takes over from parent scrollers.
 */
package com.miravik.kuikly.shared.pages.asset

import com.tencent.kuikly.core.views.KRNestedScrollMode
import com.tencent.kuikly.core.views.ScrollerAttr

internal class NineGridThumbnailStripAttr(
    private val top: Float,
    private val ctx: AssetPreviewPage,
    private val pageWidth: Float
) : (ScrollerAttr) -> Unit {
    override fun invoke(thumbnailAttr: ScrollerAttr) {
        thumbnailAttr.positionAbsolute()
        thumbnailAttr.left(16f)
        thumbnailAttr.top(top)
        // The width comes from the preview page and depends on the page width.
        thumbnailAttr.width(ctx.nineGridThumbnailViewportWidth(pageWidth))
        thumbnailAttr.height(48f)
        thumbnailAttr.flexDirectionRow()
        thumbnailAttr.showScrollerIndicator(false)
        thumbnailAttr.bouncesEnable(false)
        thumbnailAttr.scrollWithParent(false)
        thumbnailAttr.nestedScroll(KRNestedScrollMode.SELF_ONLY, KRNestedScrollMode.SELF_ONLY)
        thumbnailAttr.zIndex(11)
    }
}
