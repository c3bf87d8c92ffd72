package com.miravik.kuikly.shared.components.inspiration.inspirationDetail

import com.tencent.kuikly.core.base.ComposeEvent

class InspirationCardEvent : ComposeEvent() {
    internal var onCardClickHandler: (() -> Unit)? = null
    /**
     * Unlike the card click, this handler receives an Int. Each setter overwrites any earlier
     * handler.
     */
    internal var onMakeSameClickHandler: ((Int) -> Unit)? = null

    fun onCardClick(handler: () -> Unit) {
        onCardClickHandler = handler
    }

    fun onMakeSameClick(handler: (Int) -> Unit) {
        onMakeSameClickHandler = handler
    }
}
