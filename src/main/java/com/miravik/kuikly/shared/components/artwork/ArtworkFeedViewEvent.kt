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
    internal var onAvatarClick: ((String) -> Unit)? = null
    fun onAvatarClick(handler: (String) -> Unit) { onAvatarClick = handler }

    internal var onAvatarAddClick: ((String, Boolean) -> Unit)? = null
    fun onAvatarAddClick(handler: (String, Boolean) -> Unit) { onAvatarAddClick = handler }

    internal var onLikeClick: ((String, Boolean) -> Unit)? = null
    fun onLikeClick(handler: (String, Boolean) -> Unit) { onLikeClick = handler }

    internal var onCollectClick: ((String, Boolean) -> Unit)? = null
    fun onCollectClick(handler: (String, Boolean) -> Unit) { onCollectClick = handler }

    internal var onShareClick: ((String) -> Unit)? = null
    fun onShareClick(handler: (String) -> Unit) { onShareClick = handler }

    /** 当前作品变化回调 */
    internal var onCurrentArtworkChange: ((ArtworkInfoData?) -> Unit)? = null
    fun onCurrentArtworkChange(handler: (ArtworkInfoData?) -> Unit) { onCurrentArtworkChange = handler }

    /** 当前作品上下文变化回调 */
    internal var onCurrentArtworkContextChange: ((ArtworkInfoData?, String) -> Unit)? = null
    /**
     * Like onCurrentArtworkChange, but also passes a string context; the artwork may be null.
     */
    fun onCurrentArtworkContextChange(handler: (ArtworkInfoData?, String) -> Unit) {
        onCurrentArtworkContextChange = handler
    }

    /** 唯一分享弹层当前作品加载状态变化信号。 */
    internal var onSingleShareLoadStateChange: ((String, Boolean) -> Unit)? = null
    /**
     * The handler receives a string and a load-state flag for the current artwork.
     */
    fun onSingleShareLoadStateChange(handler: (String, Boolean) -> Unit) {
        onSingleShareLoadStateChange = handler
    }

}
