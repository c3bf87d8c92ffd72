// Stand-in for SmartRefreshLayout's ClassicsFooter: a one-line text footer.
package com.scwang.smart.refresh.footer

import android.content.Context
import android.view.Gravity
import android.widget.TextView
import com.scwang.smart.refresh.layout.api.RefreshFooter

class ClassicsFooter(context: Context) : TextView(context), RefreshFooter {
    init {
        gravity = Gravity.CENTER
        text = "上拉加载更多"
    }
}
