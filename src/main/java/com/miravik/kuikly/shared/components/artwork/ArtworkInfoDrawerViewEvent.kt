/*
 * Holds the two callbacks the artwork info drawer raises, one for a request to expand and one for
 * creating similar work.
 */
package com.miravik.kuikly.shared.components.artwork

import com.tencent.kuikly.core.base.ComposeEvent

class ArtworkInfoDrawerViewEvent : ComposeEvent() {
    internal var onExpandRequest: (() -> Unit)? = null

    internal var onCreateSimilar: (() -> Unit)? = null

    fun onExpandRequest(handler: () -> Unit) {
        onExpandRequest = handler
    }

    fun onCreateSimilar(handler: () -> Unit) {
        onCreateSimilar = handler
    }
}
