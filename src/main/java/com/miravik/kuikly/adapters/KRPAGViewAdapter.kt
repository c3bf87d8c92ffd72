/*
 * Loads the native pag library when constructed and creates a MiravikKRPagView for each requested
 * context; a load failure is only logged, so construction still succeeds.
 */
package com.miravik.kuikly.adapters

import android.content.Context
import com.obvodor.util.LogUtil
import com.tencent.kuikly.core.render.android.adapter.IKRPAGViewAdapter
import com.tencent.kuikly.core.render.android.adapter.IPAGView

class KRPAGViewAdapter : IKRPAGViewAdapter {

    companion object {
        private const val TAG = "KRPAGViewAdapter"
    }

    init {
        runCatching { System.loadLibrary("pag") }
            .onFailure { LogUtil.w(TAG, "Failed to load pag library: ${it.message}", it) }
    }

    override fun createPAGView(context: Context): IPAGView {
        return MiravikKRPagView(context)
    }
}
