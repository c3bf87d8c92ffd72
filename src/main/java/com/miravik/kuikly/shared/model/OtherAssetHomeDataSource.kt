/*
 * Backs the asset home screen in OTHER mode for one fixed userId by forwarding each call to the
 * repository with that mode or id; it holds no state beyond the tab list and its constructor
 * arguments.
 */
package com.miravik.kuikly.shared.model

import com.miravik.kuikly.shared.repository.AssetDomainRepository

class OtherAssetHomeDataSource(
    private val repository: AssetDomainRepository,
    private val userId: String,
) : AssetHomeDataSource {
    /**
     * Built once at construction, so every read returns the same list.
     */
    override val topTabs: List<AssetHomeTopTab> = AssetHomeTopTab.tabsFor(AssetHomeMode.OTHER)

    override fun previewPermission(topTab: AssetHomeTopTab): AssetHomePreviewPermission =
        repository.buildHomePreviewPermission(mode = AssetHomeMode.OTHER, topTab = topTab)

    /**
     * The previous user info is ignored; only userId selects the profile.
     */
    override suspend fun loadProfile(previous: AssetUserInfoUiModel): AssetHomeProfileUiModel =
        repository.loadOtherHomeProfile(userId = userId)

    /**
     * accountId, the channel types and the collection source are not passed on; only userId, the
     * tabs and page reach the repository.
     */
    override suspend fun loadTabPage(
        topTab: AssetHomeTopTab,
        mediaTab: AssetHomeMediaTab,
        page: Int,
        accountId: String,
        collectionChannelTypes: List<Int>,
        collectionSource: AssetHomeCollectionSource,
    ): AssetTabPageResult = repository.loadOtherHomeTabPage(
        accountId = userId,
        topTab = topTab,
        mediaTab = mediaTab,
        page = page,
    )
}
