package com.miravik.kuikly.shared.components.artwork

import com.miravik.kuikly.shared.model.ArtworkInfoData
import com.tencent.kuikly.core.base.ComposeEvent

/**
 * ArtworkFeedView 事件定义
 */
class ArtworkFeedViewEvent : ComposeEvent() {
    /**
     * Each event keeps a single handler that is null until registered; registering again replaces
     * the previous handler instead of adding another.
     */
    private var onAvatarClick: ((String) -> Unit)? = null
    fun onAvatarClick(handler: (String) -> Unit) { onAvatarClick = handler }

    private var onAvatarAddClick: ((String, Boolean) -> Unit)? = null
    fun onAvatarAddClick(handler: (String, Boolean) -> Unit) { onAvatarAddClick = handler }

    private var onLikeClick: ((String, Boolean) -> Unit)? = null
    fun onLikeClick(handler: (String, Boolean) -> Unit) { onLikeClick = handler }

    private var onCollectClick: ((String, Boolean) -> Unit)? = null
    fun onCollectClick(handler: (String, Boolean) -> Unit) { onCollectClick = handler }

    private var onShareClick: ((String) -> Unit)? = null
    fun onShareClick(handler: (String) -> Unit) { onShareClick = handler }

    /** 当前作品变化回调 */
    private var onCurrentArtworkChange: ((ArtworkInfoData?) -> Unit)? = null
    fun onCurrentArtworkChange(handler: (ArtworkInfoData?) -> Unit) { onCurrentArtworkChange = handler }

    /** 当前作品上下文变化回调 */
    private var onCurrentArtworkContextChange: ((ArtworkInfoData?, String) -> Unit)? = null
    /**
     * Like onCurrentArtworkChange, but also passes a string context; the artwork may be null.
     */
    fun onCurrentArtworkContextChange(handler: (ArtworkInfoData?, String) -> Unit) {
        onCurrentArtworkContextChange = handler
    }

    /** 唯一分享弹层当前作品加载状态变化信号。 */
    private var onSingleShareLoadStateChange: ((String, Boolean) -> Unit)? = null
    /**
     * The handler receives a string and a load-state flag for the current artwork.
     */
    fun onSingleShareLoadStateChange(handler: (String, Boolean) -> Unit) {
        onSingleShareLoadStateChange = handler
    }

    // Internal getters
    internal fun getOnAvatarClick() = onAvatarClick
    /**
     * Each getter returns null when no handler was registered, so callers must check for null
     * before invoking.
     */
    internal fun getOnAvatarAddClick() = onAvatarAddClick
    internal fun getOnLikeClick() = onLikeClick
    internal fun getOnCollectClick() = onCollectClick
    internal fun getOnShareClick() = onShareClick
    internal fun getOnCurrentArtworkChange() = onCurrentArtworkChange
    internal fun getOnCurrentArtworkContextChange() = onCurrentArtworkContextChange
    internal fun getOnSingleShareLoadStateChange() = onSingleShareLoadStateChange
}
