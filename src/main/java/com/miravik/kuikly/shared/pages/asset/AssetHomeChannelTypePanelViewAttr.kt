/*
 * Panel inputs: a fixed title plus lambdas for visibility, options and selected key, which the
 * view calls when building.
 */
package com.miravik.kuikly.shared.pages.asset

import com.tencent.kuikly.core.base.ComposeAttr

class AssetHomeChannelTypePanelViewAttr : ComposeAttr() {
    val title: String = "资产来源"

    private var zIndex: Int = 150
    var showActionSheet: () -> Boolean = { false }
    var options: () -> List<AssetHomeSourceFilterOption> = { ASSET_HOME_ASSET_SOURCE_FILTER_OPTIONS }
    var selectedKey: () -> String = { "asset_all" }
}
