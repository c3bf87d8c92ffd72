/*
 * Holds the values the card sheet reads: the page and card widths, the prompt, the grid of cards,
 * and a lambda that decides visibility.
 */
package com.miravik.kuikly.shared.components.material

import com.miravik.kuikly.shared.model.StatCard
import com.tencent.kuikly.core.base.ComposeAttr

class MaterialCardSheetViewAttr : ComposeAttr() {
    var cardWidth: Float = 0f
    var pageVWidth: Float = 0f
    var title: String = "更多"
    var zIndex: Int = 150
    var showActionSheet: () -> Boolean = { false }
    var promptText: String = ""
    var cardRows: List<List<StatCard>> = emptyList()
}
