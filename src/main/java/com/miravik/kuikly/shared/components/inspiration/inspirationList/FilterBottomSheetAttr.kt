/*
 * Configuration for a filter bottom sheet: visibility, active tab, tabs, footer labels and
 * selection count. Tabs and selected count each come as a field and as an optional provider
 * lambda, so live values can be supplied.
 */
package com.miravik.kuikly.shared.components.inspiration.inspirationList

import com.tencent.kuikly.core.base.ComposeAttr

class FilterBottomSheetAttr : ComposeAttr() {
    /**
     * A lambda rather than a Boolean, so the current visibility is read each time it is invoked;
     * the default reports hidden.
     */
    var showActionSheet: () -> Boolean = { false }
    var activeTabIndex: Int = 0
    var tabs: List<FilterBottomSheetTab> = emptyList()
        private set
    var tabsProvider: (() -> List<FilterBottomSheetTab>)? = null
    var contentVersion: () -> Int = { 0 }
    var resetText: String = "重置"
        private set
    var confirmText: String = "确定"
        private set
    var selectedCount: Int = 0
        private set
    var selectedCountProvider: (() -> Int)? = null
    var selectedCountPrefix: String = "已选 "
        private set
    var selectedCountSuffix: String = "个"
        private set
    var dismissOnMaskClick: Boolean = true
}
