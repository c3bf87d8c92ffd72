// Stand-in for SmartRefreshLayout's RefreshLayout (the served 2.x lacks setOnMultiPurposeListener):
// the settings the app's defaults set.
package com.scwang.smart.refresh.layout.api

import com.scwang.smart.refresh.layout.listener.OnMultiPurposeListener

interface RefreshLayout {
    fun setEnableAutoLoadMore(enabled: Boolean): RefreshLayout
    fun setEnableScrollContentWhenLoaded(enabled: Boolean): RefreshLayout
    fun setReboundDuration(duration: Int): RefreshLayout
    fun setOnMultiPurposeListener(listener: OnMultiPurposeListener?): RefreshLayout
}

/** Stand-in for SmartRefreshLayout's RefreshHeader: the view shown above the content. */
interface RefreshHeader

/** Stand-in for SmartRefreshLayout's RefreshFooter: the view shown below the content. */
interface RefreshFooter
