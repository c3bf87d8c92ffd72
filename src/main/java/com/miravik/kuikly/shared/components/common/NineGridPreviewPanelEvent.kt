/*
 * Event holder for the preview panel; it registers no handlers of its own.
 */
package com.miravik.kuikly.shared.components.common

import com.tencent.kuikly.core.base.ComposeEvent

class NineGridPreviewPanelEvent internal constructor() : ComposeEvent() {
    companion object
}
