package com.miravik.kuikly.shared.components.inspiration.inspirationList

import com.tencent.kuikly.core.base.ComposeEvent
import com.tencent.kuikly.core.base.ViewRef
import com.tencent.kuikly.core.views.ScrollParams
import com.tencent.kuikly.core.views.View

class InspirationListViewEvent : ComposeEvent() {

    /**
     * Setters are private, so handlers are registered only through the on* functions below. Each
     * call replaces the previous handler, so there is one handler per event. A handler stays null
     * until registered, so callers must check for null.
     */
    internal var onCardClickHandler: ((InspirationCardData) -> Unit)? = null
        private set
    internal var onCardMakeSameClickHandler: ((InspirationCardData) -> Unit)? = null
        private set
    internal var onReachBottomHandler: (() -> Unit)? = null
        private set
    internal var onListRefHandler: ((ViewRef<View>) -> Unit)? = null
        private set
    internal var onScrollHandler: ((ScrollParams) -> Unit)? = null
        private set

    fun onCardClick(handler: (InspirationCardData) -> Unit) {
        onCardClickHandler = handler
    }

    fun onCardMakeSameClick(handler: (InspirationCardData) -> Unit) {
        onCardMakeSameClickHandler = handler
    }

    fun onReachBottom(handler: () -> Unit) {
        onReachBottomHandler = handler
    }

    fun onListRef(handler: (ViewRef<View>) -> Unit) {
        onListRefHandler = handler
    }

    fun onScroll(handler: (ScrollParams) -> Unit) {
        onScrollHandler = handler
    }
}
