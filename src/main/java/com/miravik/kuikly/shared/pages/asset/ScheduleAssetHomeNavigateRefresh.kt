package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.model.AssetHomeContentKey
import com.miravik.kuikly.shared.model.AssetHomeMediaTab
import com.miravik.kuikly.shared.model.AssetHomeTopTab
import com.miravik.kuikly.shared.utils.AssetHomeNavigatePayload

/**
 * Readies the target tab, then refreshes sibling tabs according to the payload's action.
 */
internal suspend fun AssetHomePageViewModel.scheduleAssetHomeNavigateRefresh(
    targetKey: AssetHomeContentKey,
    forceRefresh: Boolean,
    silent: Boolean,
    payload: AssetHomeNavigatePayload,
    topTab: AssetHomeTopTab,
    mediaTab: AssetHomeMediaTab,
) {
    // The target tab comes first; the sibling refresh starts only after ensureTabReady returns.
    ensureTabReady(targetKey, forceRefresh = forceRefresh, silent = silent)
    refreshPublishedSiblingTabsIfNeeded(
        action = payload.action,
        currentTop = topTab,
        currentMedia = mediaTab,
    )
}
