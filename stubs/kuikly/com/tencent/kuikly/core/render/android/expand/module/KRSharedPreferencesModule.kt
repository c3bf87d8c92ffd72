// Stand-in for Kuikly (not served by any registry): written for this project from its call sites.
package com.tencent.kuikly.core.render.android.expand.module

import android.content.Context
import com.tencent.kuikly.core.render.android.export.KuiklyRenderBaseModule
import org.json.JSONObject

/** Pages' SharedPreferencesModule: getItem {key} (sync, "" when missing) and setItem {key, value}. */
class KRSharedPreferencesModule : KuiklyRenderBaseModule() {
    override fun call(method: String, params: String?, callback: ((Any?) -> Unit)?): Any? {
        val prefs = context?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE) ?: return null
        val json = JSONObject(params ?: "{}")
        val key = json.optString("key")
        return when (method) {
            "getItem" -> prefs.getString(key, "")
            "setItem" -> {
                prefs.edit().putString(key, json.optString("value")).apply()
                null
            }
            else -> null
        }
    }

    companion object {
        const val MODULE_NAME = "KRSharedPreferencesModule"
        private const val PREFS_NAME = "kuikly_shared_preferences"
    }
}
