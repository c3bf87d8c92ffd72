/*
 * Stores the panel's three callbacks, for close, delete and edit. Each register call replaces the
 * previous handler.
 */
package com.miravik.kuikly.shared.components.artwork

import com.tencent.kuikly.core.base.ComposeEvent

class ArtworkOperatePanelViewEvent : ComposeEvent() {
    internal var onClose: (() -> Unit)? = null
    internal var onDeleteClick: (() -> Unit)? = null
    internal var onEditClick: (() -> Unit)? = null

    fun onClose(handler: () -> Unit) {
        onClose = handler
    }

    fun onDeleteClick(handler: () -> Unit) {
        onDeleteClick = handler
    }

    fun onEditClick(handler: () -> Unit) {
        onEditClick = handler
    }
}
