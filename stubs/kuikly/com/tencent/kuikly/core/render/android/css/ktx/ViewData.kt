// Stand-in for Kuikly (not served by any registry): written for this project from its call sites.
package com.tencent.kuikly.core.render.android.css.ktx

import android.view.View
import java.util.WeakHashMap

private val viewData = WeakHashMap<View, MutableMap<String, Any>>()

/** The value that the page last set on this native view under [key] (e.g. "testTag"). */
fun View.getViewData(key: String): Any? = viewData[this]?.get(key)

internal fun View.putViewData(key: String, value: Any) {
    viewData.getOrPut(this) { HashMap() }[key] = value
}
