/*
 * PopupWindow that closes on outside touches and reports each dismissal to an optional callback.
 */
package com.miravik.widget.popup

import android.view.View
import android.widget.PopupWindow

class Popup(
    contentView: View,
    width: Int,
    height: Int,
    focusable: Boolean = true,
    onDismiss: (() -> Unit)? = null,
) : PopupWindow(contentView, width, height, focusable) {
    init {
        isOutsideTouchable = true
        // A null onDismiss makes dismissal a no-op.
        setOnDismissListener { onDismiss?.invoke() }
    }
}
