/*
 * Holds plain settings for an inspiration card. aspectRatio can be changed only inside this class,
 * and bridgeModule stays null until a caller assigns one.
 */
package com.miravik.kuikly.shared.components.inspiration.inspirationDetail

import com.miravik.kuikly.shared.base.BridgeModule
import com.tencent.kuikly.core.base.ComposeAttr

class InspirationCardAttr : ComposeAttr() {
    var cardWidth = 0f
    var cardHeight = 0f
    var aspectRatio = 1.0f
        private set
    var imageUrl = ""
    var multiImageUrls = emptyList<String>()
    var showMakeSameButton = true
    var marginBottom = 8f
    var debugAssetId = ""
    var debugTabIndex = -1
    var debugImageSource = ""
    var scoreText = ""
    var bridgeModule: BridgeModule? = null
    var showPlayIcon: Boolean = false
}
