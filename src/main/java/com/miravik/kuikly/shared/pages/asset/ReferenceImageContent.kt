/*
 * Configures the reference preview image with its URL and the same refSize used by the frame,
 * overlay and label layers.
 */
package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.components.common.ReferencePreviewImageView

internal class ReferenceImageContent(
    private val referImageUrl: String,
    private val refSize: Float,
) : (ReferencePreviewImageView) -> Unit {
    override fun invoke(image: ReferencePreviewImageView) {
        image.attr(ReferenceImageAttr(referImageUrl, refSize))
    }
}
