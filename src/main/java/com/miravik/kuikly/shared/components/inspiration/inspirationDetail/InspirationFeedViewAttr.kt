/*
 * Holds the settings for InspirationFeedView: the page size, the tab filter, an optional seed of
 * items as a JSON string with its paging state and start index, optional asset ids, and the bridge
 * and repository, which stay null until assigned.
 */
package com.miravik.kuikly.shared.components.inspiration.inspirationDetail

import com.miravik.kuikly.shared.base.BridgeModule
import com.miravik.kuikly.shared.repository.InspirationRepository
import com.tencent.kuikly.core.base.ComposeAttr

class InspirationFeedViewAttr : ComposeAttr() {
    var pageViewWidth: Float = 0f
    var pageViewHeight: Float = 0f
    var tabType: String = "all"
    var initialItemsJson: String? = null
    var initialHasNext: Boolean = true
    var initialLoadedPage: Int = 0
    var initialIndex: Int = 0
    var assetIds: List<String>? = null

    var bridgeModule: BridgeModule? = null
    var repository: InspirationRepository? = null
}
