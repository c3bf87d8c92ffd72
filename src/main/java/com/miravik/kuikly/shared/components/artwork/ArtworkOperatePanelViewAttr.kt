/*
 * Holds the panel's title, a z-index value and the lambda that decides whether the sheet shows.
 */
package com.miravik.kuikly.shared.components.artwork

import com.tencent.kuikly.core.base.ComposeAttr

class ArtworkOperatePanelViewAttr : ComposeAttr() {
    var title: String = "操作"
    var zIndex: Int = 150
    var showActionSheet: () -> Boolean = { false }
}
