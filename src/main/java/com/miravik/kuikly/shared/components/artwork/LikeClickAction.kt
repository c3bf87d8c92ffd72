/*
 * Forwards a like tap, with the resolved artwork and the requested next like state, to
 * onLikeClick; it does nothing when no listener is set.
 */
package com.miravik.kuikly.shared.components.artwork

import com.miravik.kuikly.shared.model.ArtworkInfoData

internal class LikeClickAction(
    private val feedView: ArtworkFeedView
) : ((ArtworkInfoData, Boolean) -> Unit) {
    override fun invoke(asset: ArtworkInfoData, nextLiked: Boolean) {
        feedView.getViewEvent().onLikeClick?.invoke(feedView.resolveArtwork(asset), nextLiked)
    }
}
