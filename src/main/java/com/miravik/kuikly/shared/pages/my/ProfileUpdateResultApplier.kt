/*
 * Finishes a profile save: success broadcasts the updated profile and closes the page, failure
 * re-enables saving; the message is toasted either way.
 */
package com.miravik.kuikly.shared.pages.my

import com.miravik.kuikly.shared.utils.buildProfileInfoUpdatedPayload

internal class ProfileUpdateResultApplier(
    private val success: Boolean,
    private val page: AvatarEditorPage,
    private val normalizedPreviewSource: String,
    private val message: String,
) : () -> Unit {
    override fun invoke() {
        if (success) {
            // The preview fills only the field for the current editor mode; the other is sent
            // empty.
            page.notify.postNotify(
                "miravik_profile_info_updated",
                buildProfileInfoUpdatedPayload(
                    page.userId,
                    page.nickName,
                    if (page.isAvatarEditorMode) normalizedPreviewSource else "",
                    if (page.isBackgroundEditorMode) normalizedPreviewSource else "",
                ),
            )
        }
        page.bridge.toast(message)
        if (success) {
            page.router.closePage()
        } else {
            // Clearing the flag lets the user retry the save.
            page.savingState = false
        }
    }
}
