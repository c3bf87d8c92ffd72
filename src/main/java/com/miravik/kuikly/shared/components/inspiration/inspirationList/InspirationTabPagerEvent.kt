package com.miravik.kuikly.shared.components.inspiration.inspirationList

import com.miravik.kuikly.shared.model.InspirationAsset
import com.tencent.kuikly.core.base.ComposeEvent

/**
 * 灵感流瀑布流事件：透出卡片点击、做同款点击 与 列表滚动回调。
 */
class InspirationTabPagerEvent : ComposeEvent() {

    /**
     * Handlers are set only through the registration methods below, so each may be null; check before invoking.
     */
    internal var onCardClickHandler: ((InspirationTabSelection) -> Unit)? = null
        private set
    internal var onCardMakeSameClickHandler: ((InspirationAsset) -> Unit)? = null
        private set
    internal var onScrollHandler: ((Float) -> Unit)? = null
        private set

    fun onCardClick(handler: (InspirationTabSelection) -> Unit) {
        onCardClickHandler = handler
    }

    fun onCardMakeSameClick(handler: (InspirationAsset) -> Unit) {
        onCardMakeSameClickHandler = handler
    }

    fun onScroll(handler: (Float) -> Unit) {
        onScrollHandler = handler
    }
}
