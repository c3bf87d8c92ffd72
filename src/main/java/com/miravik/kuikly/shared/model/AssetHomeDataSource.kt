package com.miravik.kuikly.shared.model

interface AssetHomeDataSource {
    val topTabs: List<AssetHomeTopTab>

    suspend fun loadProfile(userInfo: AssetUserInfoUiModel): AssetUserInfoUiModel

    suspend fun loadTabPage(
        topTab: AssetHomeTopTab,
        mediaTab: AssetHomeMediaTab,
        page: Int,
        cursor: String?,
        existingIds: List<String>,
        collectionSource: AssetHomeCollectionSource?,
    ): AssetCollectionPage

    /**
     * Null by default means pending tasks are not refreshed.
     */
    suspend fun loadPendingTasks(items: List<AssetItemUiModel>): List<AssetItemUiModel>? = null

    /**
     * By default polling never starts.
     */
    fun shouldPoll(items: List<AssetItemUiModel>): Boolean = false

    fun previewPermission(topTab: AssetHomeTopTab): AssetHomePreviewPermission
}
