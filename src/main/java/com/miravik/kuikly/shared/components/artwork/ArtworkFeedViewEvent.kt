/*
 * Collects the callbacks a host registers on an ArtworkFeedView. Each callback sits in an internal
 * nullable field, so only code in this module can invoke it. It is set through a public function
 * of the same name, and calling that function again replaces the earlier handler rather than
 * adding a second one. A field left null means no handler has been registered.
 */
package com.miravik.kuikly.shared.components.artwork

import com.miravik.kuikly.shared.model.ArtworkInfoData
import com.tencent.kuikly.core.base.ComposeEvent

/**
 * ArtworkFeedView 事件定义
 */
class ArtworkFeedViewEvent : ComposeEvent() {
    /**
     * Kotlin lets the property and the setter function share a name because one is a property and
     * the other a function taking a handler.
     */
    internal var onAvatarClick: ((ArtworkInfoData) -> Unit)? = null
    fun onAvatarClick(handler: (ArtworkInfoData) -> Unit) { onAvatarClick = handler }

    internal var onAvatarAddClick: ((ArtworkInfoData, String) -> Unit)? = null
    fun onAvatarAddClick(handler: (ArtworkInfoData, String) -> Unit) { onAvatarAddClick = handler }

    /**
     * Like and collect callbacks both carry the artwork together with a Boolean flag.
     */
    internal var onLikeClick: ((ArtworkInfoData, Boolean) -> Unit)? = null
    fun onLikeClick(handler: (ArtworkInfoData, Boolean) -> Unit) { onLikeClick = handler }

    internal var onCollectClick: ((ArtworkInfoData, Boolean) -> Unit)? = null
    fun onCollectClick(handler: (ArtworkInfoData, Boolean) -> Unit) { onCollectClick = handler }

    internal var onShareClick: ((ArtworkInfoData) -> Unit)? = null
    fun onShareClick(handler: (ArtworkInfoData) -> Unit) { onShareClick = handler }

    /** 当前作品变化回调 */
    internal var onCurrentArtworkChange: ((ArtworkInfoData?) -> Unit)? = null
    /**
     * The artwork passed here may be null, unlike the click callbacks above, which always receive
     * an artwork.
     */
    fun onCurrentArtworkChange(handler: (ArtworkInfoData?) -> Unit) { onCurrentArtworkChange = handler }

    /** 当前作品上下文变化回调 */
    internal var onCurrentArtworkContextChange: ((ArtworkInfoData?, List<ArtworkInfoData>) -> Unit)? = null
    /**
     * Like onCurrentArtworkChange, but also passes the neighbouring artworks; the artwork may be
     * null.
     */
    fun onCurrentArtworkContextChange(handler: (ArtworkInfoData?, List<ArtworkInfoData>) -> Unit) {
        onCurrentArtworkContextChange = handler
    }

    /** 唯一分享弹层当前作品加载状态变化信号。 */
    internal var onSingleShareLoadStateChange: ((ArtworkSingleShareLoadStage, String) -> Unit)? = null
    /**
     * The handler receives the load stage of the current artwork and a message.
     */
    fun onSingleShareLoadStateChange(handler: (ArtworkSingleShareLoadStage, String) -> Unit) {
        onSingleShareLoadStateChange = handler
    }

}
