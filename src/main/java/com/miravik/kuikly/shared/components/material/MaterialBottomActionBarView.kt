/*
 * Renders a padded row holding a like button and a share button. Each button shows its count from
 * the attr, and a tap forwards to the matching optional handler on the event.
 */
package com.miravik.kuikly.shared.components.material

import com.tencent.kuikly.core.base.ComposeView
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.views.View

class MaterialBottomActionBarView : ComposeView<MaterialBottomActionBarViewAttr, MaterialBottomActionBarViewEvent>() {
    override fun createEvent(): MaterialBottomActionBarViewEvent = MaterialBottomActionBarViewEvent()

    override fun createAttr(): MaterialBottomActionBarViewAttr = MaterialBottomActionBarViewAttr()

    override fun body(): ViewBuilder {
        // ctx captures the component, so the nested builder lambdas read its attr and event rather
        // than the inner View's.
        val ctx = this
        return {
            View {
                attr {
                    flexDirectionRow()
                    justifyContentCenter()
                    paddingLeft(16f)
                    paddingRight(16f)
                    paddingTop(16f)
                    paddingBottom(34f)
                }
                // Only the like button takes a 12 right margin, which is the same gap subtracted
                // when each button's width is computed.
                MaterialActionButton("material_detail_like.png", ctx.attr.likeCount, marginRight = 12f) {
                    // The safe call means a tap does nothing when no handler has been registered.
                    ctx.event.onLikeClick?.invoke()
                }
                MaterialActionButton("material_detail_share.png", ctx.attr.shareCount) {
                    ctx.event.onShareClick?.invoke()
                }
            }
        }
    }
}
