/*
 * Builds the thumbnail stack: it styles the frame, adds the preview image, and then adds a
 * gradient overlay and a hint layer that share the image's refSize.
 */
package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.components.common.ReferencePreviewImage
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.View

internal class ReferenceImageSection(
    private val refSize: Float,
    private val referImageUrl: String,
) : (DivView) -> Unit {
    override fun invoke(view: DivView) {
        view.attr(ReferenceImageFrameAttr(refSize))
        view.ReferencePreviewImage(ReferenceImageContent(referImageUrl, refSize))
        // The overlay and hint layers come after the image and are absolutely positioned on the
        // same refSize square.
        view.View(ReferenceOverlay(refSize))
        view.View(ReferenceAction(refSize))
    }
}
