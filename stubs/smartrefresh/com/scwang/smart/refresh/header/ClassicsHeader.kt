// Stand-in for SmartRefreshLayout's ClassicsHeader: a one-line text header.
package com.scwang.smart.refresh.header

import android.content.Context
import android.view.Gravity
import android.widget.TextView
import com.scwang.smart.refresh.layout.api.RefreshHeader

class ClassicsHeader(context: Context) : TextView(context), RefreshHeader {
    init {
        gravity = Gravity.CENTER
        text = "下拉可以刷新"
    }
}
