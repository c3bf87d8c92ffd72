/*
 * Contract for loading asset-home data: the profile, paged content per top tab, media tab and
 * collection source, and preview permission.
 */
package com.miravik.kuikly.shared.model

interface AssetHomeDataSource {
    val topTabs: List<AssetHomeTopTab>

    suspend fun loadProfile(userInfo: AssetUserInfoUiModel): AssetHomeProfileUiModel

    suspend fun loadTabPage(
        topTab: AssetHomeTopTab,
        mediaTab: AssetHomeMediaTab,
        page: Int,
        accountId: String,
        collectionChannelTypes: List<Int>,
        collectionSource: AssetHomeCollectionSource,
    ): AssetTabPageResult

    /**
     * Optional hooks: by default, pending tasks load nothing (null) and polling stays off.
     */
    suspend fun loadPendingTasks(taskIds: List<String>): AssetTabPageResult? = null

    fun shouldPoll(items: List<AssetItemUiModel>): Boolean = false

    fun previewPermission(topTab: AssetHomeTopTab): AssetHomePreviewPermission
}
