/*
 * Stores the drawer's two callbacks: onCollapse, called after the slide-out animation ends, and
 * onCreateSimilar, called on the button tap; a handler left unset is skipped.
 */
package com.miravik.kuikly.shared.components.artwork

import com.tencent.kuikly.core.base.ComposeEvent

class ArtworkExpandedInfoDrawerViewEvent : ComposeEvent() {
    internal var onCollapse: (() -> Unit)? = null
    internal var onCreateSimilar: (() -> Unit)? = null

    fun onCollapse(handler: () -> Unit) {
        onCollapse = handler
    }

    fun onCreateSimilar(handler: () -> Unit) {
        onCreateSimilar = handler
    }
}
