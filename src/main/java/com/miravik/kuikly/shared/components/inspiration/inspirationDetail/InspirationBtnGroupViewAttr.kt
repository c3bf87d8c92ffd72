/*
 * Holds the display values for the button group and resolves which like icon and avatar source to
 * show.
 */
package com.miravik.kuikly.shared.components.inspiration.inspirationDetail

import com.tencent.kuikly.core.base.ComposeAttr

/**
 * InspirationBtnGroup ViewAttr
 */
class InspirationBtnGroupViewAttr : ComposeAttr() {
    var isLiked: Boolean = false
    var avatarUrl: String = ""
    var likeIconUrl: String = ""
    var likeIconNormalUrl: String = "heart.png"
    var likeIconActiveUrl: String = "heart-active.png"
    var shareIconUrl: String = "sharex2.png"
    var likeCountText: String = ""
    var shareCountText: String = ""

    /**
     * An explicit likeIconUrl overrides isLiked; with it blank, isLiked=true gives
     * "heart-active.png" and false gives "heart.png".
     */
    internal fun resolveLikeIconUrl(): String {
        if (likeIconUrl.isNotBlank()) return likeIconUrl
        return if (isLiked) likeIconActiveUrl else likeIconNormalUrl
    }

    /**
     * Any blank avatarUrl, including one of only whitespace, falls back to a fixed default image.
     */
    internal fun resolveAvatarUrl(): String {
        return if (avatarUrl.isBlank()) "https://cdn.example/assets/default-avatar-0.jpg?max_age=31536000" else avatarUrl
    }
}
