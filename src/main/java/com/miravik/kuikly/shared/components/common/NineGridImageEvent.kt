/*
 * Lets callers subscribe to the grid's load success and failure events. If the emitted data is not
 * the expected type, the handler gets a default instance with an empty src and zero values.
 */
package com.miravik.kuikly.shared.components.common

import com.tencent.kuikly.core.base.ComposeEvent

class NineGridImageEvent internal constructor() : ComposeEvent() {
    fun onLoadSuccess(handler: (NineGridImageLoadSuccess) -> Unit) {
        register("nineGridImageLoadSuccess") { data ->
            handler((data as? NineGridImageLoadSuccess) ?: NineGridImageLoadSuccess())
        }
    }

    fun onLoadFailure(handler: (NineGridImageLoadFailure) -> Unit) {
        register("nineGridImageLoadFailure") { data ->
            handler((data as? NineGridImageLoadFailure) ?: NineGridImageLoadFailure())
        }
    }
}
