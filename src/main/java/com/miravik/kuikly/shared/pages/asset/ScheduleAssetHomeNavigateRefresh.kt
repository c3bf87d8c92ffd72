/*
 * After a navigation to the asset home page, suspends until the target tab is ready, then
 * refreshes that top tab's sibling media tabs, passing the target media tab so it is skipped.
 */
package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.model.AssetHomeContentKey
import com.miravik.kuikly.shared.model.AssetHomeMediaTab
import com.miravik.kuikly.shared.model.AssetHomeTopTab
import com.miravik.kuikly.shared.utils.AssetHomeNavigatePayload

internal suspend fun AssetHomePageViewModel.refreshAfterAssetHomeNavigate(
    targetContentKey: AssetHomeContentKey,
    shouldForceRefresh: Boolean,
    payloadAlreadyApplied: Boolean,
    payload: AssetHomeNavigatePayload,
    targetTopTab: AssetHomeTopTab,
    targetMediaTab: AssetHomeMediaTab,
) {
    // This runs first, so the sibling refresh below starts only after it finishes; forceReload
    // follows payloadAlreadyApplied, not shouldForceRefresh.
    ensureTabReady(targetContentKey, refresh = shouldForceRefresh, forceReload = payloadAlreadyApplied)
    refreshPublishedSiblingTabsIfNeeded(
        source = payload.action,
        topTab = targetTopTab,
        skipMediaTab = targetMediaTab,
    )
}
