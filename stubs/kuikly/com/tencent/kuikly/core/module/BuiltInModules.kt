// Stand-in for Kuikly (not served by any registry): the built-in modules that pages acquire by
// name, written from the project's call sites. Router, SharedPreferences and Notify's post go to
// the render-side modules named in nvi/BridgeCalls.kt; Calendar is computed here; Notify keeps
// this pager's listeners, fed by SEND_NOTIFY.
package com.tencent.kuikly.core.module

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class RouterModule : Module() {
    override fun moduleName(): String = MODULE_NAME

    fun openPage(pageName: String, pageData: JSONObject = JSONObject()) {
        val params = JSONObject().put("pageName", pageName).put("pageData", pageData)
        toNative(false, "openPage", params.toString(), null, false)
    }

    fun closePage() {
        toNative(false, "closePage", null, null, false)
    }

    companion object {
        const val MODULE_NAME = "KRRouterModule"
    }
}

class SharedPreferencesModule : Module() {
    override fun moduleName(): String = MODULE_NAME

    /** The stored text, or "" when there is none. */
    fun getString(key: String): String =
        toNative(false, "getItem", JSONObject().put("key", key).toString(), null, true)?.toString() ?: ""

    fun setString(key: String, value: String) {
        toNative(false, "setItem", JSONObject().put("key", key).put("value", value).toString(), null, true)
    }

    companion object {
        const val MODULE_NAME = "KRSharedPreferencesModule"
    }
}

class CalendarModule : Module() {
    override fun moduleName(): String = MODULE_NAME

    /** Formats a time in ms with a SimpleDateFormat pattern, in the device's time zone. */
    fun formatTime(timeMs: Long, format: String): String = SimpleDateFormat(format, Locale.getDefault()).format(Date(timeMs))

    companion object {
        const val MODULE_NAME = "KRCalendarModule"
    }
}

class NotifyModule : Module() {
    private val listeners = HashMap<String, LinkedHashMap<String, (JSONObject) -> Unit>>()

    override fun moduleName(): String = MODULE_NAME

    /** Listens for [eventName] (posted by any page, or sent from Android); returns a ref for removeNotify. */
    @Suppress("UNUSED_PARAMETER")
    fun addNotify(eventName: String, isSync: Boolean = false, callback: (JSONObject) -> Unit): String {
        val ref = "notify_${++lastRef}"
        listeners.getOrPut(eventName) { LinkedHashMap() }[ref] = callback
        return ref
    }

    fun removeNotify(eventName: String, ref: String) {
        listeners[eventName]?.remove(ref)
    }

    /** Sends [eventName] to every live page's listeners (through the render side). */
    fun postNotify(eventName: String, data: JSONObject) {
        toNative(false, "postNotify", JSONObject().put("eventName", eventName).put("data", data).toString(), null, false)
    }

    internal fun dispatch(eventName: String, data: JSONObject?) {
        listeners[eventName]?.values?.toList()?.forEach { it(data ?: JSONObject()) }
    }

    internal fun removeAll() {
        listeners.clear()
    }

    companion object {
        const val MODULE_NAME = "KRNotifyModule"
        private var lastRef = 0
    }
}
