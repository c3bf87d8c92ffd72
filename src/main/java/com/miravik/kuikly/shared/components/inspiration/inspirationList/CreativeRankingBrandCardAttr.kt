/*
 * Holds mutable settings for a creative ranking brand card: sizes, image sources, brand details
 * and debug values, each starting at a default until assigned.
 */
package com.miravik.kuikly.shared.components.inspiration.inspirationList

import com.miravik.kuikly.shared.base.BridgeModule
import com.tencent.kuikly.core.base.ComposeAttr

/**
 * Attrs for [CreativeRankingBrandCard].
 */
class CreativeRankingBrandCardAttr : ComposeAttr() {
    var bridgeModule: BridgeModule? = null
    var cardWidth: Float = 0f
    var mediaHeight: Float = 0f
    var showPlayIcon: Boolean = false
    var imageUrl: String = ""
    var multiImageUrls: List<String> = emptyList()
    var marginBottom: Float = 8f
    var brandImageUrl: String = ""
    var brandName: String = ""
    var debugAssetId: String = ""
    /**
     * -1 is the starting value before any tab index is assigned.
     */
    var debugTabIndex: Int = -1
    var debugImageSource: String = ""
}
