/*
 * Collects the callbacks an artwork page raises to its host: avatar, avatar add, like, collect,
 * share and drawer expansion. Each register method stores one handler and replaces any earlier
 * one. The view invokes the handlers with safe calls, so an unregistered action is ignored.
 * Asset-carrying callbacks fire only when the page has an asset.
 */
package com.miravik.kuikly.shared.components.artwork

import com.miravik.kuikly.shared.model.ArtworkInfoData
import com.tencent.kuikly.core.base.ComposeEvent

/**
 * 作品项展示组件事件集合。
 *
 * 上层容器通过这些回调接住头像、点赞、分享和收藏等动作，
 * 并把这些动作继续交给各自的处理逻辑。
 */
class ArtworkItemViewEvent : ComposeEvent() {
    /** 头像点击回调。 */
    internal var onAvatarClick: (() -> Unit)? = null
    /** 头像添加按钮点击回调。 */
    internal var onAvatarAddClick: ((asset: ArtworkInfoData, currentFollowType: String) -> Unit)? = null
    /** 点赞点击回调。 */
    internal var onLikeClick: ((asset: ArtworkInfoData, isLiked: Boolean) -> Unit)? = null
    /** 收藏点击回调。 */
    internal var onCollectClick: ((asset: ArtworkInfoData, isCollected: Boolean) -> Unit)? = null
    /** 分享点击回调。 */
    internal var onShareClick: ((asset: ArtworkInfoData) -> Unit)? = null

    /**
     * Receives the new expanded state, and fires only when that state actually changes.
     */
    internal var onExpandToggle: ((currentExpanded: Boolean) -> Unit)? = null

    /** 注册头像点击回调。 */
    fun onAvatarClick(handler: () -> Unit) {
        onAvatarClick = handler
    }

    /** 注册头像添加按钮点击回调。 */
    fun onAvatarAddClick(handler: (asset: ArtworkInfoData, currentFollowType: String) -> Unit) {
        onAvatarAddClick = handler
    }

    /** 注册点赞点击回调。 */
    fun onLikeClick(handler: (asset: ArtworkInfoData, isLiked: Boolean) -> Unit) {
        onLikeClick = handler
    }

    /**
     * Same shape as onLikeClick, whereas onShareClick receives only the asset.
     */
    fun onCollectClick(handler: (asset: ArtworkInfoData, isCollected: Boolean) -> Unit) {
        onCollectClick = handler
    }

    /** 注册分享点击回调。 */
    fun onShareClick(handler: (asset: ArtworkInfoData) -> Unit) {
        onShareClick = handler
    }

    /**
     * A second registration replaces the first. Only one handler is kept.
     */
    fun onExpandToggle(handler: (currentExpanded: Boolean) -> Unit) {
        onExpandToggle = handler
    }
}
