/*
 * Collects the callbacks a filter bottom sheet fires: dismissal, tab clicks, search submission,
 * primary, secondary and grid option clicks, and the reset and confirm buttons. Each public
 * function stores its handler in the matching internal property and replaces any earlier one, so
 * only the last handler registered for an event is kept. Every property stays null until
 * registered, so code that reads them must null-check before invoking.
 */
package com.miravik.kuikly.shared.components.inspiration.inspirationList

import com.tencent.kuikly.core.base.ComposeEvent

class FilterBottomSheetEvent : ComposeEvent() {
    /**
     * Internal with a private setter: other code in the module can read these handlers, but only
     * the registration functions below can assign them.
     */
    internal var onDismiss: (() -> Unit)? = null
        private set
    internal var onTabClick: ((tabIndex: Int, tab: FilterBottomSheetTab) -> Unit)? = null
        private set
    internal var onSearchSubmit: ((tab: FilterBottomSheetTab, keyword: String) -> Unit)? = null
        private set
    /**
     * Option callbacks receive the owning tab as well as the clicked option, so one handler can
     * tell which tab's list the click came from.
     */
    internal var onPrimaryOptionClick: ((tab: FilterBottomSheetTab, option: FilterBottomSheetOption) -> Unit)? = null
        private set
    internal var onSecondaryOptionClick: ((tab: FilterBottomSheetTab, option: FilterBottomSheetOption) -> Unit)? = null
        private set
    internal var onGridOptionClick: ((tab: FilterBottomSheetTab, option: FilterBottomSheetOption) -> Unit)? = null
        private set
    internal var onResetClick: (() -> Unit)? = null
        private set
    internal var onConfirmClick: (() -> Unit)? = null
        private set

    fun onDismiss(handler: () -> Unit) {
        onDismiss = handler
    }

    fun onTabClick(handler: (tabIndex: Int, tab: FilterBottomSheetTab) -> Unit) {
        onTabClick = handler
    }

    fun onSearchSubmit(handler: (tab: FilterBottomSheetTab, keyword: String) -> Unit) {
        onSearchSubmit = handler
    }

    fun onPrimaryOptionClick(handler: (tab: FilterBottomSheetTab, option: FilterBottomSheetOption) -> Unit) {
        onPrimaryOptionClick = handler
    }

    fun onSecondaryOptionClick(handler: (tab: FilterBottomSheetTab, option: FilterBottomSheetOption) -> Unit) {
        onSecondaryOptionClick = handler
    }

    fun onGridOptionClick(handler: (tab: FilterBottomSheetTab, option: FilterBottomSheetOption) -> Unit) {
        onGridOptionClick = handler
    }

    fun onResetClick(handler: () -> Unit) {
        onResetClick = handler
    }

    fun onConfirmClick(handler: () -> Unit) {
        onConfirmClick = handler
    }
}
