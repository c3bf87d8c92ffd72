/*
 * Carries the settings a parent assigns to an InspirationListView. Each field is mutable except
 * the read-only items list, and each starts from the default shown.
 */
package com.miravik.kuikly.shared.components.inspiration.inspirationList

import com.miravik.kuikly.shared.base.BridgeModule
import com.miravik.kuikly.shared.components.inspiration.InspirationListHost
import com.tencent.kuikly.core.base.ComposeAttr

class InspirationListViewAttr : ComposeAttr() {
    val items: List<Any>? = null
    var dataProvider: InspirationListHost? = null
    var bridgeModule: BridgeModule? = null
    var loadMoreRemainingItemCount: Int = 8
    var bottomSafeAreaPadding: Float = 0f
    var rankSortType: String = ""

    var useBrandFooterCard: Boolean = false
    var tabIndex: Int = -1
    var listHeight: Float = 0f
}
