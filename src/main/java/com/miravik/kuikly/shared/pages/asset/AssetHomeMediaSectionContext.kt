/*
 * Groups, as function values, everything a media section needs from its host: queries for tabs,
 * per-key tab state and layout sizes, plus requests for creating, retrying, paging and tapping
 * items. Because every member is a lambda, each read returns the host's current value rather than
 * one captured when the context was built.
 */
package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.model.AssetHomeContentKey
import com.miravik.kuikly.shared.model.AssetHomeMediaTab
import com.miravik.kuikly.shared.model.AssetHomeTabState
import com.miravik.kuikly.shared.model.AssetHomeTopTab
import com.miravik.kuikly.shared.model.AssetItemUiModel

/**
 * Tab state, retry, next-page loading and generating animations are all looked up by the same
 * content key, so one key selects one tab's content throughout. Data-class equality here compares
 * lambda instances.
 */
data class AssetHomeMediaSectionContext(
    val availableTopTabs: () -> List<AssetHomeTopTab>,
    val mediaTabsFor: (AssetHomeTopTab) -> List<AssetHomeMediaTab>,
    val stateFor: (AssetHomeContentKey) -> AssetHomeTabState,
    val pageViewWidth: () -> Float,
    val contentHeight: () -> Float,
    val cardWidth: () -> Float,
    val cardHeight: () -> Float,
    val bottomPadding: () -> Float,
    val emptyStateConfig: () -> AssetEmptyStateConfig,
    val requestOpenCreatePage: () -> Unit,
    val requestRetryTab: (AssetHomeContentKey) -> Unit,
    val shouldEnableItemBottomBounce: () -> Boolean,
    val waterfallPreloadDistance: () -> Float,
    val requestLoadNextPage: (AssetHomeContentKey) -> Unit,
    val handleItemTap: (AssetItemUiModel) -> Unit,
    val itemLabel: (AssetItemUiModel) -> String,
    val shouldPlayGeneratingAnimations: (AssetHomeContentKey) -> Boolean
)
