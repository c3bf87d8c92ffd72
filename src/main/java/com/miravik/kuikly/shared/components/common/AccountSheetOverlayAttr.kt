/*
 * Holds two mutable settings, a nullable bridge module and a boolean flag, as compose attributes
 * bound to the given overlay view.
 */
package com.miravik.kuikly.shared.components.common

import com.miravik.kuikly.shared.base.BridgeModule
import com.tencent.kuikly.core.base.ComposeAttr

class AccountSheetOverlayAttr(private val view: AccountSheetOverlayView) : ComposeAttr() {

    /**
     * Stays null until a caller assigns one.
     */
    var bridgeModule: BridgeModule? = null

    /**
     * Defaults to false unless a caller sets it.
     */
    var closePageOnBrowse: Boolean = false
}
