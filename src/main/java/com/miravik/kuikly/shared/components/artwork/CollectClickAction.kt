/*
 * Forwards a collect tap, with the resolved artwork and the requested next state, to
 * onCollectClick; it does nothing when no listener is set.
 */
package com.miravik.kuikly.shared.components.artwork

import com.miravik.kuikly.shared.model.ArtworkInfoData

internal class CollectClickAction(
    private val feedView: ArtworkFeedView
) : ((ArtworkInfoData, Boolean) -> Unit) {
    override fun invoke(asset: ArtworkInfoData, nextCollected: Boolean) {
        feedView.getViewEvent().onCollectClick?.invoke(feedView.resolveArtwork(asset), nextCollected)
    }
}
