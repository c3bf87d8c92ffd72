package com.miravik.kuikly.module

import com.tencent.kuikly.core.render.android.export.KuiklyRenderCallback

private fun KRBridgeModule.saveMediaFailure(
    callback: KuiklyRenderCallback?,
    e: Exception
) {
    // The exception message goes into the text; a null message appears as "null".
    callback?.invoke(actionFailed("保存失败: ${e.message}", "NATIVE_ERROR"))
}
