/*
 * Handles a picked image: a blank source toasts an error, anything else goes to the page's
 * picked-image handler.
 */
package com.miravik.kuikly.shared.pages.my

internal class ReplacePickedImageTask(
    private val nextSource: String,
    private val page: AvatarEditorPage,
) : () -> Unit {
    override fun invoke() {
        if (nextSource.isBlank()) {
            page.bridge.toast("未获取到图片")
            return
        }
        page.handlePickedImage(nextSource)
    }
}
