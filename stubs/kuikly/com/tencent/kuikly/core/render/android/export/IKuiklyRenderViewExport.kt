// Stand-in for Kuikly (not served by any registry): written for this project from its call sites.
package com.tencent.kuikly.core.render.android.export

import android.view.View

/**
 * A native view that pages create by the name it was exported under
 * (IKuiklyRenderExport.renderViewExport). Props and event callbacks from the page arrive through
 * setProp; an event's value is a callback ((Any?) -> Unit) that the view calls with its data.
 */
interface IKuiklyRenderViewExport {
    fun view(): View

    fun setProp(propKey: String, propValue: Any): Boolean = false

    fun call(method: String, params: String?, callback: ((Any?) -> Any?)?): Any? = null

    /** The page removed the view or the render view was detached. */
    fun onDestroy() {}
}

/** Handles props that a view does not know (setProp returned false). */
interface IKuiklyRenderViewPropExternalHandler {
    fun setViewExternalProp(renderViewExport: IKuiklyRenderViewExport, propKey: String, propValue: Any): Boolean

    /** Called for each prop that it handled, when the view is removed. */
    fun resetViewExternalProp(renderViewExport: IKuiklyRenderViewExport, propKey: String): Boolean
}
