// Stand-in for SmartRefreshLayout's listener types (the served 2.x lacks OnMultiPurposeListener):
// the default initializer and the header and footer creators that SmartRefreshLayout applies to
// each new layout, and the listener the app sets on it.
package com.scwang.smart.refresh.layout.listener

import android.content.Context
import com.scwang.smart.refresh.layout.api.RefreshFooter
import com.scwang.smart.refresh.layout.api.RefreshHeader
import com.scwang.smart.refresh.layout.api.RefreshLayout

fun interface DefaultRefreshInitializer {
    fun initialize(context: Context, layout: RefreshLayout)
}

fun interface DefaultRefreshHeaderCreator {
    fun createRefreshHeader(context: Context, layout: RefreshLayout): RefreshHeader
}

fun interface DefaultRefreshFooterCreator {
    fun createRefreshFooter(context: Context, layout: RefreshLayout): RefreshFooter
}

/** Set on a layout to hear of its refresh and load-more states (the app sets an empty one). */
interface OnMultiPurposeListener
