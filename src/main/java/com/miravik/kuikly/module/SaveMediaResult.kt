package com.miravik.kuikly.module

import com.tencent.kuikly.core.render.android.export.KuiklyRenderCallback

/**
 * Passes the given result map straight to the caller; a null callback drops it.
 */
private fun KRBridgeModule.saveMediaResult(
    callback: KuiklyRenderCallback?,
    result: Map<String, Any?>
) {
    callback?.invoke(result)
}
