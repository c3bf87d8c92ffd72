/*
 * Forwards an avatar tap for the item fixed at construction to onAvatarClick, if that listener is
 * set.
 */
package com.miravik.kuikly.shared.components.artwork

import com.miravik.kuikly.shared.model.ArtworkInfoData

internal class AvatarClickAction(
    private val feedView: ArtworkFeedView,
    private val item: ArtworkInfoData
) : (() -> Unit) {
    override fun invoke() {
        feedView.getViewEvent().onAvatarClick?.invoke(feedView.resolveArtwork(item))
    }
}
