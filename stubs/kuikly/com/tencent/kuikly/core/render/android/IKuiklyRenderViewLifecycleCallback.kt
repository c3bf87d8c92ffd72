// Stand-in for Kuikly (not served by any registry): written for this project from its call sites.
package com.tencent.kuikly.core.render.android

import com.tencent.kuikly.core.render.android.exception.ErrorReason

/** Moments of a render view (KuiklyRenderViewBaseDelegator), in the order they happen. */
interface IKuiklyRenderViewLifecycleCallback {
    fun onInit() {}
    fun onInitContextStart() {}
    fun onInitContextFinish() {}
    fun onInitCoreStart() {}
    fun onInitCoreFinish() {}
    fun onPreloadClassFinish() {}
    fun onCreateInstanceStart() {}
    fun onCreateInstanceFinish() {}
    fun onFirstFramePaint() {}
    fun onResume() {}
    fun onPause() {}
    fun onDestroy() {}
    fun onRenderException(throwable: Throwable, errorReason: ErrorReason) {}
}
