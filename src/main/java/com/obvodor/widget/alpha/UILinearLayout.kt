/*
 * LinearLayout that sets its own alpha to half whenever it is pressed or disabled.
 */
package com.obvodor.widget.alpha

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

/**
 * 按下或禁用时半透明的 LinearLayout
 */
class UILinearLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    override fun setPressed(pressed: Boolean) {
        // super runs first, so isPressed already holds the new value when the alpha is recomputed.
        super.setPressed(pressed)
        updateAlpha()
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        updateAlpha()
    }

    private fun updateAlpha() {
        // Both states are read each time, so releasing a press on a disabled layout keeps it at
        // 0.5.
        alpha = if (isPressed || !isEnabled) 0.5f else 1f
    }
}
