/*
 * Forwards an avatar-add tap, with the resolved artwork and the current follow type, to
 * onAvatarAddClick; it does nothing when no listener is set.
 */
package com.miravik.kuikly.shared.components.artwork

import com.miravik.kuikly.shared.model.ArtworkInfoData

internal class AvatarAddClickAction(
    private val feedView: ArtworkFeedView
) : ((ArtworkInfoData, String) -> Unit) {
    override fun invoke(asset: ArtworkInfoData, currentFollowType: String) {
        feedView.getViewEvent().onAvatarAddClick?.invoke(feedView.resolveArtwork(asset), currentFollowType)
    }
}
