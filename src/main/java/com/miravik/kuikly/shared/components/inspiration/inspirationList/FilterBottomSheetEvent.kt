package com.miravik.kuikly.shared.components.inspiration.inspirationList

import com.tencent.kuikly.core.base.ComposeEvent

class FilterBottomSheetEvent : ComposeEvent() {
    /**
     * These handlers are read inside the package but can be assigned only through the registration
     * functions below. Any handler never registered stays null.
     */
    internal var onDismiss: (() -> Unit)? = null
        private set
    /**
     * The arguments are typed Any?, so each handler must cast them itself. Nothing here checks
     * what gets passed.
     */
    internal var onTabClick: ((tabIndex: Any?, tabTitle: Any?) -> Unit)? = null
        private set
    internal var onSearchSubmit: ((tabIndex: Any?, keyword: Any?) -> Unit)? = null
        private set
    internal var onPrimaryOptionClick: ((tabIndex: Any?, optionTitle: Any?) -> Unit)? = null
        private set
    internal var onSecondaryOptionClick: ((tabIndex: Any?, optionTitle: Any?) -> Unit)? = null
        private set
    internal var onGridOptionClick: ((tabIndex: Any?, item: Any?) -> Unit)? = null
        private set
    internal var onResetClick: (() -> Unit)? = null
        private set
    internal var onConfirmClick: (() -> Unit)? = null
        private set

    /**
     * Each registration replaces the earlier handler, so only the last one registered is kept.
     */
    fun onDismiss(handler: () -> Unit) {
        onDismiss = handler
    }

    fun onTabClick(handler: (tabIndex: Any?, tabTitle: Any?) -> Unit) {
        onTabClick = handler
    }

    fun onSearchSubmit(handler: (tabIndex: Any?, keyword: Any?) -> Unit) {
        onSearchSubmit = handler
    }

    fun onPrimaryOptionClick(handler: (tabIndex: Any?, optionTitle: Any?) -> Unit) {
        onPrimaryOptionClick = handler
    }

    fun onSecondaryOptionClick(handler: (tabIndex: Any?, optionTitle: Any?) -> Unit) {
        onSecondaryOptionClick = handler
    }

    fun onGridOptionClick(handler: (tabIndex: Any?, item: Any?) -> Unit) {
        onGridOptionClick = handler
    }

    fun onResetClick(handler: () -> Unit) {
        onResetClick = handler
    }

    fun onConfirmClick(handler: () -> Unit) {
        onConfirmClick = handler
    }
}
