/*
 * Holds the inputs an activity carousel section is rendered from: the bridge used for fallback
 * jumps, the section's title and items, and the row number.
 */
package com.miravik.kuikly.shared.components.inspiration

import com.miravik.kuikly.shared.base.BridgeModule
import com.miravik.kuikly.shared.model.ActivitySection
import com.tencent.kuikly.core.base.ComposeAttr

class ActivitySectionAttr : ComposeAttr() {
    var bridgeModule: BridgeModule? = null
    var section: ActivitySection = ActivitySection("", emptyList())
    var sectionRow: Int = 1
}
