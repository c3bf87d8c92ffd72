/*
 * Hands the image URL to the reference image attributes to configure a reference preview image
 * view.
 */
package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.components.common.ReferencePreviewImageView

internal class ReferenceImageView(private val referImageUrl: String) : ViewAttr<ReferencePreviewImageView>() {
    override fun body(view: ReferencePreviewImageView) {
        view.attr(ReferenceImageAttr(referImageUrl))
    }

}
