/*
 * Holds the display state for an artwork's right-side action group. It covers the like, collect
 * and ownership flags, the avatar and follow data, fixed icon file names and preformatted count
 * labels.
 */
package com.miravik.kuikly.shared.components.artwork

import com.tencent.kuikly.core.base.ComposeAttr

class ArtworkRightGroupViewAttr : ComposeAttr() {
    var isLike: Boolean = false
    var isCollect: Boolean = false
    var showCollectButton: Boolean = false
    var isOwnArtwork: Boolean = false
    var isOwnArtworkResolved: Boolean = false
    var hideAvatar: Boolean = false

    var avatarUrl: String = ""
    /**
     * Starts as the unknown sentinel until a caller assigns a real follow type.
     */
    var followType: String = "FOLLOW_TYPE_UNKNOWN"

    val likeIconUrl: String = ""
    /**
     * Icon names come in normal/active pairs and are vals, so they cannot be reassigned after
     * construction.
     */
    val likeIconNormalUrl: String = "artwork_detail_like.png"
    val likeIconActiveUrl: String = "artwork_detail_like_active.png"
    val shareIconUrl: String = "artwork_detail_share.png"
    val collectIconUrl: String = ""
    val collectIconNormalUrl: String = "collect.png"
    val collectIconActiveUrl: String = "collect-active.png"
    val avatarAddIconUrl: String = "artwork_detail_avatar_add.png"
    val avatarAddCheckIconUrl: String = "artwork_detail_avatar_check.png"

    /**
     * Counts are kept as ready-to-show text and stay empty until set.
     */
    var likeCountText: String = ""
    var shareCountText: String = ""

    // Falls back to the default avatar when no avatar is set
    internal fun resolveAvatarUrl(): String {
        // ifBlank also treats whitespace-only values as missing, so "  " falls back here too.
        return avatarUrl.ifBlank { "https://static.example/images/default-avatar-0.jpg?max_age=31536000" }
    }
}
