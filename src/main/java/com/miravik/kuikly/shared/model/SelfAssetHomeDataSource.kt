/*
 * Serves the asset home screen in SELF mode by forwarding each call to AssetDomainRepository and
 * keeping no state beyond a fixed tab list. Preview permissions are built with the mode pinned to
 * SELF. Profile and tab-page loads go to the repository's self-specific loaders. Polling checks
 * and pending-task loads go to repository methods that take no mode. The suspend loaders must be
 * called from a coroutine.
 */
package com.miravik.kuikly.shared.model

import com.miravik.kuikly.shared.repository.AssetDomainRepository

class SelfAssetHomeDataSource(
    private val repository: AssetDomainRepository,
) : AssetHomeDataSource {

    /**
     * Computed once at construction, so every read returns the same list.
     */
    override val topTabs: List<AssetHomeTopTab> =
        AssetHomeTopTab.tabsFor(AssetHomeMode.SELF)

    override fun previewPermission(topTab: AssetHomeTopTab): AssetHomePreviewPermission =
        repository.buildHomePreviewPermission(
            mode = AssetHomeMode.SELF,
            topTab = topTab,
        )

    override suspend fun loadProfile(model: AssetUserInfoUiModel): AssetHomeProfileUiModel =
        repository.loadSelfHomeProfile(model)

    /**
     * The account id, channel types and collection source pass through unchanged to the
     * repository.
     */
    override suspend fun loadTabPage(
        topTab: AssetHomeTopTab,
        mediaTab: AssetHomeMediaTab,
        page: Int,
        accountId: String,
        collectionChannelTypes: List<Int>,
        collectionSource: AssetHomeCollectionSource,
    ): AssetTabPageResult = repository.loadSelfHomeTabPage(
        tab = topTab,
        mediaTab = mediaTab,
        page = page,
        accountId = accountId,
        channelTypes = collectionChannelTypes,
        source = collectionSource,
    )

    override fun shouldPoll(items: List<AssetItemUiModel>): Boolean =
        repository.shouldPoll(items)

    /**
     * Pending tasks come back as a tab-page result, the same type that loadTabPage returns.
     */
    override suspend fun loadPendingTasks(ids: List<String>): AssetTabPageResult =
        repository.loadTasksByIds(ids)
}
