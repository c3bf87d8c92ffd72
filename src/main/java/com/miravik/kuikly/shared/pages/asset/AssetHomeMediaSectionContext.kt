package com.miravik.kuikly.shared.pages.asset

/**
 * Every member is a function, so tabs, sizes and config are read each time the section calls them,
 * not fixed when this context is built.
 */
data class AssetHomeMediaSectionContext(
    val availableTopTabs: () -> List<AssetTabType>,
    val mediaTabsFor: (Boolean) -> List<AssetTabType>,
    val stateFor: (AssetTabType) -> MutableState<AssetGridState>,
    val pageViewWidth: () -> Float,
    val contentHeight: () -> Float,
    val cardWidth: () -> Float,
    val cardHeight: () -> Float,
    val bottomPadding: () -> Float,
    val emptyStateConfig: () -> EmptyStateConfig,
    val requestOpenCreatePage: () -> Unit,
    val requestRetryTab: (AssetTabType) -> Unit,
    val shouldEnableItemBottomBounce: () -> Boolean,
    val waterfallPreloadDistance: () -> Int,
    val requestLoadNextPage: (AssetTabType) -> Unit,
    val handleItemTap: (MediaItem) -> Unit,
    val itemLabel: (MediaItem?) -> String,
    val shouldPlayGeneratingAnimations: (MediaItem?) -> Boolean
)
