// Stand-in for Kuikly (not served by any registry): the project uses destroyGlobalFunction to
// cancel a pending setTimeout by its ref.
package com.tencent.kuikly.core.global

import com.tencent.kuikly.core.timer.clearTimeout

object GlobalFunctions {
    @Suppress("UNUSED_PARAMETER")
    fun destroyGlobalFunction(pagerId: String, ref: String) = clearTimeout(ref)
}
