/*
 * Holds the sheet's title text and overlay stacking order, which SharePanelView reads.
 */
package com.miravik.kuikly.shared.components.inspiration.inspirationDetail

import com.tencent.kuikly.core.base.ComposeAttr

class SharePanelViewAttr : ComposeAttr() {
    var title: String = "分享"
    var zIndex: Int = 150
}
