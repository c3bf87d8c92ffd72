/*
 * Holds the panel's four callbacks, each set through its matching registration function and
 * readable only within the module. Each handler stays null until it is registered.
 */
package com.miravik.kuikly.shared.components.inspiration.inspirationList

import com.tencent.kuikly.core.base.ComposeEvent

/**
 * InspirationFilterPanel 事件回调
 */
class InspirationFilterPanelEvent : ComposeEvent() {

    /**
     * The private setter means the registration functions below are the only way to assign a
     * handler.
     */
    internal var onItemClickHandler: ((@ParameterName("tabKey") String, @ParameterName("itemKey") String) -> Unit)? = null
        private set
    internal var onConfirmHandler: (() -> Unit)? = null
        private set
    internal var onResetHandler: (() -> Unit)? = null
        private set
    internal var onDismissHandler: (() -> Unit)? = null
        private set

    /**
     * Calling this again replaces the earlier handler rather than adding a second one.
     */
    fun onItemClick(handler: (tabKey: String, itemKey: String) -> Unit) {
        this.onItemClickHandler = handler
    }

    fun onConfirm(handler: () -> Unit) {
        this.onConfirmHandler = handler
    }

    fun onReset(handler: () -> Unit) {
        this.onResetHandler = handler
    }

    fun onDismiss(handler: () -> Unit) {
        this.onDismissHandler = handler
    }
}
