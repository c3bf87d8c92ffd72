// Stand-in for Kuikly (not served by any registry): written for this project from its call sites.
package com.tencent.kuikly.core.render.android.expand.component.list

import android.content.Context
import androidx.recyclerview.widget.RecyclerView

/** The native list behind a page's list and scroller views (none are created by this stand-in). */
open class KRRecyclerView(context: Context) : RecyclerView(context) {
    open fun setProp(propKey: String, propValue: Any): Boolean = false
}
