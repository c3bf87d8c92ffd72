/*
 * Forwards a share tap with the resolved artwork to onShareClick, if that listener is set.
 */
package com.miravik.kuikly.shared.components.artwork

import com.miravik.kuikly.shared.model.ArtworkInfoData

internal class ShareClickAction(
    private val feedView: ArtworkFeedView
) : ((ArtworkInfoData) -> Unit) {
    override fun invoke(asset: ArtworkInfoData) {
        feedView.getViewEvent().onShareClick?.invoke(feedView.resolveArtwork(asset))
    }
}
