/*
 * Adapts an IPAGViewListener to PAGView's own listener interface by passing start, end, cancel and
 * repeat events through with the same view, while update ticks are dropped. The class is private
 * to this file.
 */
package com.miravik.kuikly.adapters

import com.tencent.kuikly.core.render.android.adapter.IPAGViewListener
import org.libpag.PAGView

private class KRPagViewListener(val listener: IPAGViewListener) : PAGView.PAGViewListener {
    override fun onAnimationStart(view: PAGView) {
        listener.onAnimationStart(view)
    }
    override fun onAnimationEnd(view: PAGView) {
        listener.onAnimationEnd(view)
    }
    override fun onAnimationCancel(view: PAGView) {
        listener.onAnimationCancel(view)
    }
    override fun onAnimationRepeat(view: PAGView) {
        listener.onAnimationRepeat(view)
    }
    override fun onAnimationUpdate(view: PAGView) {
        // Not forwarded to the listener.
    }
}
