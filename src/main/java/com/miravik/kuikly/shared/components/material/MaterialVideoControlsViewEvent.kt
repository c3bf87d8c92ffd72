/*
 * Holds the control bar's callbacks, each registered through its function of the same name; a
 * later registration replaces the earlier one. onSeekHandler receives the committed seek position
 * in seconds, a Float passed as Any.
 */
package com.miravik.kuikly.shared.components.material

import com.tencent.kuikly.core.base.ComposeEvent

class MaterialVideoControlsViewEvent : ComposeEvent() {
    internal var onSeekHandler: ((Any) -> Unit)? = null
        private set
    internal var onPlayPauseToggleHandler: (() -> Unit)? = null
        private set
    internal var onMuteToggleHandler: (() -> Unit)? = null
        private set
    internal var onSystemVolumePanelShownHandler: (() -> Unit)? = null
        private set

    fun onSeek(handler: (Any) -> Unit) {
        onSeekHandler = handler
    }

    fun onPlayPauseToggle(handler: () -> Unit) {
        onPlayPauseToggleHandler = handler
    }

    fun onMuteToggle(handler: () -> Unit) {
        onMuteToggleHandler = handler
    }

    fun onSystemVolumePanelShown(handler: () -> Unit) {
        onSystemVolumePanelShownHandler = handler
    }
}
