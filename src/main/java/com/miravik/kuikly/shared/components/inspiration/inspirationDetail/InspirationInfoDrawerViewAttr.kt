/*
 * Display state for the info drawer; its strings default to empty and its reference image
 * dimensions default to zero.
 */
package com.miravik.kuikly.shared.components.inspiration.inspirationDetail

import com.tencent.kuikly.core.base.ComposeAttr

class InspirationInfoDrawerViewAttr : ComposeAttr() {
    var visible: Boolean = true
    var uiOpacity: Float = 1f
    var taskSubType: String = ""
    var referImageUrl: String = ""
    var description: String = ""
    var referImageWidth: Int = 0
    var referImageHeight: Int = 0
}
