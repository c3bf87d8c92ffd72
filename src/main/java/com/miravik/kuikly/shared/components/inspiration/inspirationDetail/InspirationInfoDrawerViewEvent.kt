package com.miravik.kuikly.shared.components.inspiration.inspirationDetail

import com.tencent.kuikly.core.base.ComposeEvent

class InspirationInfoDrawerViewEvent : ComposeEvent() {
    /**
     * Both handlers are null until the matching method is called; calling it again overwrites
     * the earlier handler.
     */
    internal var onExpandChange: ((Boolean) -> Unit)? = null
    internal var onCreateSimilar: (() -> Unit)? = null

    fun onExpandChange(handler: (Boolean) -> Unit) {
        onExpandChange = handler
    }

    fun onCreateSimilar(handler: () -> Unit) {
        onCreateSimilar = handler
    }
}
