/*
 * Decides per content key whether a refresh starts, is queued or is skipped, holding queued forced
 * refreshes until they are consumed.
 */
package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.model.AssetHomeContentKey

class AssetHomeRefreshRequestGate {
    private val pendingForceRefreshKeys = linkedSetOf<AssetHomeContentKey>()

    // While a load is running, a forced refresh is remembered for later; other requests are dropped.
    fun request(
        contentKey: AssetHomeContentKey,
        isLoading: Boolean,
        forceRefresh: Boolean,
    ): AssetHomeRefreshRequestDecision {
        if (!isLoading) return AssetHomeRefreshRequestDecision.START
        if (forceRefresh) {
            // A set, so repeated forced requests during one load still queue just one refresh.
            pendingForceRefreshKeys += contentKey
            return AssetHomeRefreshRequestDecision.QUEUE_FORCE_REFRESH
        }
        return AssetHomeRefreshRequestDecision.SKIP
    }

    /**
     * True once per queued key, which it clears; false if none was queued.
     */
    fun consumePendingForceRefresh(contentKey: AssetHomeContentKey): Boolean = pendingForceRefreshKeys.remove(contentKey)
}
