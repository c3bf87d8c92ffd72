/*
 * Cover image URL and three popup texts, each with a default value.
 */
package com.miravik.kuikly.shared.model

data class AssetPublishSuccessPopupData(
    val coverImageUrl: String = "",
    val title: String = "作品发布成功",
    val subtitle: String = "快把创意分享给你的好友吧！",
    val actionText: String = "去微信分享",
)
