/*
 * Opens the share panel for an artwork only after the login check passes, closing the operate
 * panel in the same step.
 */
package com.miravik.kuikly.shared.pages.artwork

import com.miravik.kuikly.shared.model.ArtworkInfoData
import com.miravik.kuikly.shared.utils.UserInfoHelper

suspend fun ArtworkDetailPage.ensureLoginAndShowShare(artwork: ArtworkInfoData) {
    val loggedIn = UserInfoHelper.ensureLoggedIn(bridge, "")
    if (!loggedIn) return
    currentArtwork = artwork
    operatePanelVisible = false
    sharePanelVisible = true
}
