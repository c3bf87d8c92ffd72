/*
 * Suspending page extension that only calls resolveIsOwnArtwork with its item.
 */
package com.miravik.kuikly.shared.pages.artwork

import com.miravik.kuikly.shared.model.ArtworkInfoData

suspend fun ArtworkDetailPage.resolveOwnArtworkFirst(item: ArtworkInfoData) {
    resolveIsOwnArtwork(item)
}
