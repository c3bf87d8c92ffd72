/*
 * Applies an image-size lookup to the editor page once it arrives. A failed lookup or a
 * non-positive size clears the stored pixel size; otherwise the measured width and height are
 * stored.
 */
package com.miravik.kuikly.shared.pages.my

internal class AvatarImageInfoApplier(
    private val page: AvatarEditorPage,
    private val source: String,
    private val info: AvatarImageInfoResult,
    private val showFailureToast: Boolean,
) : () -> Unit {
    override fun invoke() {
        // Drops replies for a source the page has since replaced, leaving the loading flag
        // untouched.
        if (page.imageSource != source) {
            page.debugLog("requestImageInfo ignore stale callback current=${page.sourceSummary(page.imageSource)}")
            return
        }

        page.loadingImageInfo = false
        // A success reply with width 0 still counts as failure, leaving the size at zero, meaning
        // unknown.
        if (!info.success || info.width <= 0f || info.height <= 0f) {
            page.imagePixelWidth = 0f
            page.imagePixelHeight = 0f
            if (showFailureToast) {
                page.bridge.toast(info.message)
            }
            return
        }

        page.imagePixelWidth = info.width
        page.imagePixelHeight = info.height
    }
}
