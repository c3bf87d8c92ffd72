package com.miravik.kuikly.shared.model

import com.miravik.kuikly.shared.repository.AssetDomainRepository

class OtherAssetHomeDataSource(
    private val repository: AssetDomainRepository,
    private val userId: String,
) : AssetHomeDataSource {
    /**
     * Tabs are fixed once at construction for OTHER mode.
     */
    override val topTabs: List<AssetHomeTopTab> = AssetHomeTopTab.tabsFor(AssetHomeMode.OTHER)

    override fun previewPermission(topTab: AssetHomeTopTab): AssetHomePreviewPermission =
        repository.buildHomePreviewPermission(mode = AssetHomeMode.OTHER, topTab = topTab)

    /**
     * previous is not used; the profile is always reloaded for userId.
     */
    override suspend fun loadProfile(previous: AssetUserInfoUiModel): AssetUserInfoUiModel =
        repository.loadOtherHomeProfile(userId = userId)

    /**
     * keyword and content are not passed on; only userId, the tabs, page and transparentList reach
     * the repository.
     */
    override suspend fun loadTabPage(
        tab: AssetHomeTopTab,
        mediaTab: AssetHomeMediaTab,
        page: Int,
        keyword: String,
        transparentList: List<ModelWorkCardData>?,
        content: AssetHomeCollectionSource,
    ): AssetHomePageData = repository.loadOtherHomeTabPage(
        userId = userId,
        topTab = tab,
        mediaTab = mediaTab,
        page = page,
        transparentList = transparentList,
    )
}
