// Stand-in for Kuikly (not served by any registry): the module base class, written from the
// project's call sites. A module call goes to the render-side module of the same name through the
// pager's NativeBridge (nvi/BridgeCalls.kt CALL_MODULE); its callback result (a Map, JSON text or
// null) comes back as a Kuikly JSONObject (other text under "data").
package com.tencent.kuikly.core.module

import com.tencent.kuikly.core.manager.BridgeManager
import com.tencent.kuikly.core.manager.PagerManager
import com.tencent.kuikly.core.nvi.NativeMethod
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

abstract class Module {
    /** The pager that acquired this module. */
    var pagerId: String = ""
        internal set

    abstract fun moduleName(): String

    /**
     * Calls [methodName] of the render-side module; [param] is JSON text (or null). Returns the
     * native result as text ("" when there is none).
     */
    @Suppress("UNUSED_PARAMETER")
    fun toNative(keepCallbackAlive: Boolean, methodName: String, param: Any?, callback: ((JSONObject) -> Unit)?, syncCall: Boolean): Any? {
        val result = BridgeManager.callNative(pagerId, NativeMethod.CALL_MODULE, moduleName(), methodName, param, nativeCallback(callback), syncCall)
        return result?.toString() ?: ""
    }

    /** Calls [methodName] with positional [args] (the render side receives the array as params). */
    fun asyncToNativeMethod(methodName: String, args: Array<Any>, callback: ((JSONObject) -> Unit)?) {
        BridgeManager.callNative(pagerId, NativeMethod.CALL_MODULE, moduleName(), methodName, args, nativeCallback(callback), false)
    }

    @Suppress("UNCHECKED_CAST")
    private fun nativeCallback(callback: ((JSONObject) -> Unit)?): ((Any?) -> Unit)? {
        if (callback == null) return null
        val target = callback as (Any?) -> Unit
        // A result that is no JSON object (a plain string such as a picked file's path) comes back under "data";
        // one for a pager destroyed meanwhile is dropped.
        return { data -> if (PagerManager.findPager(pagerId) != null) target(BridgeManager.toKuiklyValue(data).let { it as? JSONObject ?: JSONObject().apply { if (it != null) put("data", it) } }) }
    }
}
