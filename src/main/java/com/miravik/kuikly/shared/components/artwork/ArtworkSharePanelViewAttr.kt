/*
 * Carries the share panel's inputs; visibility is a lambda the panel calls while building.
 */
package com.miravik.kuikly.shared.components.artwork

import com.tencent.kuikly.core.base.ComposeAttr

class ArtworkSharePanelViewAttr : ComposeAttr() {
    var showActionSheet: () -> Boolean = { false }
    var title: String = "分享"
    var zIndex: Int = 150
}
