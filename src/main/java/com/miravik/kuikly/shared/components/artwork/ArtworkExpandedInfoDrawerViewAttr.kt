/*
 * Holds the drawer's inputs, which the host sets in its attr block and the view reads on every
 * render. A pageWidth or pageHeight of 0 means unknown and triggers the view's fallbacks: a 500
 * maximum height and no explicit scroller width.
 */
package com.miravik.kuikly.shared.components.artwork

import com.miravik.kuikly.shared.model.ArtworkDetailEnterSource
import com.tencent.kuikly.core.base.ComposeAttr

class ArtworkExpandedInfoDrawerViewAttr : ComposeAttr() {
    var description: String = ""
    var taskType: String = ""
    var taskSubType: String = ""
    var referImageWidth: Int = 0
    var referImageHeight: Int = 0
    var referImageUrl: String = ""
    var promptText: String = ""
    var ratioText: String = ""
    var enterSource: String = ArtworkDetailEnterSource.ARTWORK_LIST.value
    var showMakeSameButton: Boolean = false
    var uiOpacity: Float = 1f
    var pageWidth: Float = 0f
    var pageHeight: Float = 0f
}
