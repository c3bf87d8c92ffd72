/*
 * Stores one card click handler, and each call to onCardClick replaces the earlier one.
 */
package com.miravik.kuikly.shared.components.inspiration.inspirationList

import com.tencent.kuikly.core.base.ComposeEvent

/**
 * Events for [CreativeRankingBrandCard].
 */
class CreativeRankingBrandCardEvent : ComposeEvent() {
    internal var onCardClickHandler: (() -> Unit)? = null
        /**
         * Only onCardClick can assign it, though code in the same module can read it.
         */
        private set

    fun onCardClick(handler: () -> Unit) {
        onCardClickHandler = handler
    }
}
