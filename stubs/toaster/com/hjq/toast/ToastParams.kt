// Stand-in for Toaster's ToastParams: the text of one toast and the style it is shown with
// (null: the style given to Toaster.setStyle).
package com.hjq.toast

import com.hjq.toast.config.IToastStyle

class ToastParams {
    @JvmField
    var text: CharSequence? = null

    @JvmField
    var style: IToastStyle<*>? = null
}
