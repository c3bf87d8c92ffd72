package com.miravik.kuikly.shared.components.inspiration.inspirationDetail

import com.tencent.kuikly.core.base.ComposeEvent

class InspirationCardEvent : ComposeEvent() {
    internal var onCardClickHandler: (() -> Unit)? = null
    /**
     * Unlike the card click, this handler receives the card's image URL. Each setter overwrites any
     * earlier handler.
     */
    internal var onMakeSameClickHandler: ((String) -> Unit)? = null

    fun onCardClick(handler: () -> Unit) {
        onCardClickHandler = handler
    }

    fun onMakeSameClick(handler: (String) -> Unit) {
        onMakeSameClickHandler = handler
    }
}
