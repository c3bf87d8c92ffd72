/*
 * Builds the failed-generation placeholder: a container sized to the page, with the failure image
 * and the failure caption inside it.
 */
package com.miravik.kuikly.shared.pages.asset

import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.Text

internal class FailedPreviewView(
    private val pageWidth: Float,
    private val pageHeight: Float,
) : ViewAttr<DivView>() {
    override fun body(view: DivView) {
        // Page-sized container attributes are set first so the image and caption are laid out
        // within them.
        view.attr(AssetPreviewPageEmptyContainerAttr(pageWidth, pageHeight))
        view.Image(AssetPreviewPageFailedImage)
        view.Text(FailedTitleText)
    }
}
