// Stand-in for Kuikly (not served by any registry): written for this project from its call sites.
package com.tencent.kuikly.core.render.android.expand.module

import com.tencent.kuikly.core.render.android.adapter.KuiklyRenderAdapterManager
import com.tencent.kuikly.core.render.android.export.KuiklyRenderBaseModule
import org.json.JSONObject

/** Pages' RouterModule: openPage {pageName, pageData} and closePage, through the app's router adapter. */
class KRRouterModule : KuiklyRenderBaseModule() {
    override fun call(method: String, params: String?, callback: ((Any?) -> Unit)?): Any? {
        val router = KuiklyRenderAdapterManager.krRouterAdapter ?: return null
        val context = activity ?: context ?: return null
        when (method) {
            "openPage" -> {
                val json = JSONObject(params ?: "{}")
                router.openPage(context, json.getString("pageName"), json.optJSONObject("pageData") ?: JSONObject(), "")
            }
            "closePage" -> router.closePage(context)
        }
        return null
    }

    companion object {
        const val MODULE_NAME = "KRRouterModule"
    }
}
