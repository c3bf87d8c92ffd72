package com.miravik.kuikly.shared.model

import kotlinx.serialization.Serializable

/**
 * 资产主页容器页入参。
 */
@Serializable
data class AssetHomePageData(
    val source: String = "home_tab",
    val pageMode: String = AssetHomeMode.SELF.key,
    val targetUserId: String = "",
    val initialTopTab: String = AssetHomeTopTab.ASSETS.key,
    val initialMediaTab: String = AssetHomeMediaTab.ALL.key,
    val initialPrimaryTab: String = AssetPrimaryCategory.IMAGE.key,
    val initialSecondaryTab: String = AssetTabKey.IMAGE_ALL.key,
    val needResumeRefresh: Boolean = true
)
