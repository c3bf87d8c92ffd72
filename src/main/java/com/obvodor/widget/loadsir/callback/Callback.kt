/*
 * Page-state views: each state names a layout id, and getView inflates that layout.
 */
package com.obvodor.widget.loadsir.callback

import android.content.Context
import android.view.LayoutInflater
import android.view.View

/**
 * 页面状态（加载中、空、错误、成功）；onCreateView 返回该状态的布局
 */
abstract class Callback {
    protected abstract fun onCreateView(): Int

    /**
     * A layout id of 0 means no view, so this returns null. An inflated view has no parent yet.
     */
    open fun getView(context: Context): View? =
        onCreateView().takeIf { it != 0 }?.let { LayoutInflater.from(context).inflate(it, null) }
}

/**
 * 成功状态：显示页面原有内容，没有自己的布局
 */
class SuccessCallback : Callback() {
    override fun onCreateView(): Int = 0
}
