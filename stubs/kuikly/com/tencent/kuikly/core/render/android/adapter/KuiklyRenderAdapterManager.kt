// Stand-in for Kuikly (not served by any registry): written for this project from its call sites.
package com.tencent.kuikly.core.render.android.adapter

/** The app's adapters, set once per process (ContextCodeHandler). */
object KuiklyRenderAdapterManager {
    var krImageAdapter: IKRImageAdapter? = null
    var krLogAdapter: IKRLogAdapter? = null
    var krUncaughtExceptionHandlerAdapter: IKRUncaughtExceptionHandlerAdapter? = null
    var krRouterAdapter: IKRRouterAdapter? = null
    var krThreadAdapter: IKRThreadAdapter? = null
    var krVideoViewAdapter: IKRVideoViewAdapter? = null
    var krPagViewAdapter: IKRPAGViewAdapter? = null
    var krTextPostProcessorAdapter: IKRTextPostProcessorAdapter? = null
}

/** Log lines of the renderer. */
interface IKRLogAdapter {
    fun i(tag: String, msg: String)
    fun e(tag: String, msg: String)
}

/** Receives what a page throws while the core catches exceptions (IKuiklyCoreEntry.catchException). */
interface IKRUncaughtExceptionHandlerAdapter {
    fun uncaughtException(throwable: Throwable)
}

/** Opens and closes pages for the router module. */
interface IKRRouterAdapter {
    fun openPage(context: android.content.Context, pageName: String, pageData: org.json.JSONObject, hotReloadIp: String)
    fun closePage(context: android.content.Context)
}

interface IKRThreadAdapter {
    fun executeOnSubThread(task: () -> Unit)
    fun stackSize(): Long
}
