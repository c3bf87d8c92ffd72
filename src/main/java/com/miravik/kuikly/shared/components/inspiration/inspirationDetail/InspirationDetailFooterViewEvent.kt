/*
 * Stores the two tap callbacks the footer invokes. Each registration replaces the earlier one, and
 * unset handlers stay null and are skipped.
 */
package com.miravik.kuikly.shared.components.inspiration.inspirationDetail

import com.tencent.kuikly.core.base.ComposeEvent

/**
 * InspirationDetailFooter 事件。
 */
internal class InspirationDetailFooterViewEvent : ComposeEvent() {
    internal var onPrimaryClickHandler: (() -> Unit)? = null
    internal var onExpandToggleHandler: ((Boolean) -> Unit)? = null
    fun onPrimaryClick(handler: () -> Unit) {
        onPrimaryClickHandler = handler
    }

    fun onExpandToggle(handler: (Boolean) -> Unit) {
        onExpandToggleHandler = handler
    }
}
