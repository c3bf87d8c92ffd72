/*
 * Collects the callbacks a parent registers for InspirationListView. Each registration method
 * stores its handler in an internal property, which only this module can read and only this class
 * can set. Registering again replaces the earlier handler, and a handler that is never registered
 * stays null.
 */
package com.miravik.kuikly.shared.components.inspiration.inspirationList

import com.tencent.kuikly.core.base.ComposeEvent
import com.tencent.kuikly.core.base.ViewRef
import com.miravik.kuikly.shared.model.InspirationAsset
import com.tencent.kuikly.core.views.WaterfallListView

class InspirationListViewEvent : ComposeEvent() {

    internal var onCardClickHandler: ((InspirationAsset) -> Unit)? = null
        private set
    internal var onCardMakeSameClickHandler: ((InspirationAsset) -> Unit)? = null
        private set
    internal var onReachBottomHandler: (() -> Unit)? = null
        private set
    internal var onListRefHandler: ((ViewRef<WaterfallListView>) -> Unit)? = null
        private set
    internal var onScrollHandler: ((Float) -> Unit)? = null
        private set

    fun onCardClick(handler: (InspirationAsset) -> Unit) {
        onCardClickHandler = handler
    }

    fun onCardMakeSameClick(handler: (InspirationAsset) -> Unit) {
        onCardMakeSameClickHandler = handler
    }

    fun onReachBottom(handler: () -> Unit) {
        onReachBottomHandler = handler
    }

    /**
     * Receives a reference to the underlying WaterfallListView.
     */
    fun onListRef(handler: (ViewRef<WaterfallListView>) -> Unit) {
        onListRefHandler = handler
    }

    fun onScroll(handler: (Float) -> Unit) {
        onScrollHandler = handler
    }
}
