package com.miravik.kuikly.shared.components.inspiration.inspirationDetail

import com.tencent.kuikly.core.base.ComposeEvent

class InspirationInfoDrawerViewEvent : ComposeEvent() {
    private var onExpandChange: ((Boolean) -> Unit)? = null
    private var onCreateSimilar: (() -> Unit)? = null

    /**
     * Both getters return null until the matching method is called; calling it again overwrites
     * the earlier handler.
     */
    internal fun getOnExpandChange(): ((Boolean) -> Unit)? = onExpandChange
    internal fun getOnCreateSimilar(): (() -> Unit)? = onCreateSimilar

    fun onExpandChange(handler: (Boolean) -> Unit) {
        onExpandChange = handler
    }

    fun onCreateSimilar(handler: () -> Unit) {
        onCreateSimilar = handler
    }
}
