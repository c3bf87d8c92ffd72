// Stand-in for Kuikly (not served by any registry): written for this project from its call sites.
package com.tencent.kuikly.core.render.android.expand.component

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import com.tencent.kuikly.core.render.android.export.IKuiklyRenderViewExport

/** Base of the app's native views: a plain FrameLayout; subclasses handle their own props. */
open class KRView(context: Context) : FrameLayout(context), IKuiklyRenderViewExport {
    override fun view(): View = this

    override fun setProp(propKey: String, propValue: Any): Boolean = false

    override fun call(method: String, params: String?, callback: ((Any?) -> Any?)?): Any? = null

    override fun onDestroy() {}
}
