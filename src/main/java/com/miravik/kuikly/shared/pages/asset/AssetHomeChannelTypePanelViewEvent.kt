/*
 * Holds the panel's close and select callbacks; only these setters assign them, and null handlers
 * are skipped.
 */
package com.miravik.kuikly.shared.pages.asset

import com.tencent.kuikly.core.base.ComposeEvent

class AssetHomeChannelTypePanelViewEvent : ComposeEvent() {
    internal var onClose: (() -> Unit)? = null
        private set
    /**
     * Receives the chosen option's key first, then its label.
     */
    internal var onSelect: ((String, String) -> Unit)? = null
        private set

    fun onClose(handler: () -> Unit) {
        onClose = handler
    }

    fun onSelect(handler: (String, String) -> Unit) {
        onSelect = handler
    }
}
