/*
 * Holds the footer's content and layout options, which the view reads while building. Only
 * isExpanded is observable; the rest are plain fields with defaults, including Chinese labels.
 */
package com.miravik.kuikly.shared.components.inspiration.inspirationDetail

import com.tencent.kuikly.core.base.ComposeAttr
import com.tencent.kuikly.core.reactive.handler.observable

/**
 * InspirationDetailFooter 属性。
 */
internal class InspirationDetailFooterViewAttr : ComposeAttr() {
    var isExpanded: Boolean by observable(false)
    var userName: String = ""
    var promptText: String = ""
    var collapsedLines: Int = 2
    var showExpandAction: Boolean = true
    var expandText: String = "展开"
    var collapseText: String = "收起"
    var primaryButtonText: String = "做同款"
}
