/*
 * Event holder for the popup's action tap: the handler is null until onActionClick registers one,
 * and each later call replaces it.
 */
package com.miravik.kuikly.shared.components.asset

import com.tencent.kuikly.core.base.ComposeEvent

class AssetPublishSuccessPopupEvent : ComposeEvent() {
    internal var onActionClick: (() -> Unit)? = null
        private set

    fun onActionClick(handler: () -> Unit) {
        onActionClick = handler
    }
}
