// Stand-in for Kuikly (not served by any registry): written for this project from its call sites.
package com.tencent.kuikly.core.render.android.adapter

import android.content.Context
import android.view.View

/** Creates the native view behind a page's PAG animation view. */
interface IKRPAGViewAdapter {
    fun createPAGView(context: Context): IPAGView
}

/** A native PAG animation view. */
interface IPAGView

interface IPAGViewListener {
    fun onAnimationStart(view: View)
    fun onAnimationEnd(view: View)
    fun onAnimationCancel(view: View)
    fun onAnimationRepeat(view: View)
}
