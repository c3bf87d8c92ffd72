// Stand-in for Kuikly (not served by any registry): written for this project from its call sites.
package com.tencent.kuikly.core.render.android.expand.module

import android.content.Context
import com.tencent.kuikly.core.render.android.expand.KuiklyRenderViewBaseDelegator
import com.tencent.kuikly.core.render.android.export.KuiklyRenderBaseModule
import org.json.JSONObject

/** Pages' NotifyModule: postNotify {eventName, data} reaches the notify listeners of every live page. */
class KRNotifyModule : KuiklyRenderBaseModule() {
    override fun call(method: String, params: String?, callback: ((Any?) -> Unit)?): Any? {
        if (method == "postNotify") {
            val json = JSONObject(params ?: "{}")
            KuiklyRenderViewBaseDelegator.postNotify(json.getString("eventName"), json.optJSONObject("data")?.toString())
        }
        return null
    }

    companion object {
        const val MODULE_NAME = "KRNotifyModule"
    }
}

/** Sends [event] with [data] to the NotifyModule listeners of every live Kuikly page. */
fun Context.sendKuiklyEvent(event: String, data: JSONObject) {
    KuiklyRenderViewBaseDelegator.postNotify(event, data.toString())
}
