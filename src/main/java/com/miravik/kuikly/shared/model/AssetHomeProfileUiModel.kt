package com.miravik.kuikly.shared.model

/**
 * 资产主页头部 UI 模型。
 */
data class AssetHomeProfileUiModel(
    val userId: String = "",
    val nickName: String = "",
    val avatar: String = "",
    val originalAvatar: String = "",
    val background: String = "",
    val intro: String = "",
    val followType: String = "FOLLOW_TYPE_NONE",
    val stats: List<AssetHomeStatUiModel> = listOf(
        AssetHomeStatUiModel("关注", "0"),
        AssetHomeStatUiModel("粉丝", "0"),
        AssetHomeStatUiModel("获赞", "0")
    )
)
