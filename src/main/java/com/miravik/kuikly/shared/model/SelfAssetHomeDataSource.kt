package com.miravik.kuikly.shared.model

import com.miravik.kuikly.shared.repository.AssetDomainRepository

/**
 * Forwards each call to the repository, fixing the mode to SELF.
 */
class SelfAssetHomeDataSource(
    private val repository: AssetDomainRepository,
) : AssetHomeDataSource {

    /**
     * Built once at construction, so every read returns the same tab list.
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
     * The page token and loaded items pass through unchanged for the repository to continue
     * paging.
     */
    override suspend fun loadTabPage(
        tab: AssetHomeTopTab,
        mediaTab: AssetHomeMediaTab,
        pageIndex: Int,
        pageToken: String?,
        loadedItems: List<AssetHomeCollectionItemUiModel>,
        source: AssetHomeCollectionSource,
    ): AssetHomeCollectionPageUiModel = repository.loadSelfHomeTabPage(
        topTab = tab,
        mediaTab = mediaTab,
        pageIndex = pageIndex,
        requestedPageToken = pageToken,
        loadedItems = loadedItems,
        source = source,
    )

    override fun shouldPoll(items: List<AssetHomeCollectionItemUiModel>): Boolean =
        repository.shouldPoll(items)

    override suspend fun loadPendingTasks(ids: List<String>): List<AssetHomeCollectionItemUiModel> =
        repository.loadTasksByIds(ids)
}
