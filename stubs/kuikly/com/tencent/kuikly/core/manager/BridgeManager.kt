// Stand-in for Kuikly (not served by any registry): the core side of the render <-> core calls of
// nvi/BridgeCalls.kt. It keeps the page router that the project's KuiklyCoreEntry fills, the
// NativeBridge of each pager, and dispatches the render side's KotlinMethod calls to the pagers.
package com.tencent.kuikly.core.manager

import com.tencent.kuikly.core.module.NotifyModule
import com.tencent.kuikly.core.nvi.KotlinMethod
import com.tencent.kuikly.core.nvi.NativeBridge
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.nvi.serialization.json.wrapJson
import com.tencent.kuikly.core.pager.Pager
import com.tencent.kuikly.core.pager.SafeAreaInsets

object BridgeManager {
    /** Exceptions in pages are not caught: they reach the caller (the render side, or a test). */
    val catchException: Boolean = false

    private val pageRouter = HashMap<String, () -> Pager>()
    private val nativeBridges = HashMap<String, NativeBridge>()

    fun registerPageRouter(pageName: String, creator: () -> Pager) {
        pageRouter[pageName] = creator
    }

    fun registerNativeBridge(key: String, nativeBridge: NativeBridge) {
        nativeBridges[key] = nativeBridge
    }

    fun callKotlinMethod(type: Int, key: Any?, arg1: Any?, arg2: Any?, arg3: Any?, arg4: Any?, arg5: Any?) {
        val pagerId = key as String
        when (type) {
            KotlinMethod.CREATE_INSTANCE -> createInstance(pagerId, arg1 as String, arg2 as? Map<*, *>)
            KotlinMethod.UPDATE_INSTANCE -> {
                PagerManager.findPager(pagerId)?.receivePagerEvent(arg1 as String, toJsonObject(arg2))
            }
            KotlinMethod.DESTROY_INSTANCE -> {
                PagerManager.findPager(pagerId)?.destroy()
                nativeBridges.remove(pagerId)
            }
            KotlinMethod.SEND_NOTIFY -> {
                val pager = PagerManager.findPager(pagerId) ?: return
                pager.getModule<NotifyModule>(NotifyModule.MODULE_NAME)?.dispatch(arg1 as String, (arg2 as? String)?.let { JSONObject(it) })
            }
        }
    }

    private fun createInstance(pagerId: String, pageName: String, data: Map<*, *>?) {
        val creator = pageRouter[pageName] ?: throw IllegalArgumentException("No page registered as \"$pageName\"")
        val pager = creator()
        val pageData = pager.pageData
        if (data != null) {
            pageData.params = toJsonObject(data["param"])
            pageData.pageViewWidth = float(data["rootViewWidth"])
            pageData.pageViewHeight = float(data["rootViewHeight"])
            pageData.deviceHeight = float(data["deviceHeight"])
            pageData.statusBarHeight = float(data["statusBarHeight"])
            (data["safeAreaInsets"] as? Map<*, *>)?.let {
                pageData.safeAreaInsets = SafeAreaInsets(float(it["top"]), float(it["left"]), float(it["bottom"]), float(it["right"]))
            }
            (data["platform"] as? String)?.let { pageData.platform = it }
        }
        pager.create(pagerId, pageName)
    }

    private fun float(v: Any?): Float = (v as? Number)?.toFloat() ?: 0f

    /** Core -> render: a call through the NativeBridge registered for [pagerId] (null if none). */
    fun callNative(pagerId: String, type: Int, arg1: Any? = null, arg2: Any? = null, arg3: Any? = null, arg4: Any? = null, arg5: Any? = null): Any? =
        nativeBridges[pagerId]?.callNative(type, pagerId, arg1, arg2, arg3, arg4, arg5)

    /** A value from the render side as the pages read it: a Map or JSON object text becomes a JSONObject. */
    fun toKuiklyValue(data: Any?): Any? {
        if (data is String) {
            val t = data.trim()
            if (t.startsWith("{")) return runCatching { JSONObject(t) }.getOrDefault(data)
            return data
        }
        return wrapJson(data)
    }

    private fun toJsonObject(data: Any?): JSONObject = toKuiklyValue(data) as? JSONObject ?: JSONObject()
}
