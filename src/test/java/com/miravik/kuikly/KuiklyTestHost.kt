package com.miravik.kuikly

import com.tencent.kuikly.core.IKuiklyCoreEntry
import com.tencent.kuikly.core.android.KuiklyCoreEntry
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.manager.BridgeManager
import com.tencent.kuikly.core.manager.PagerManager
import com.tencent.kuikly.core.module.Module
import com.tencent.kuikly.core.nvi.KotlinMethod
import com.tencent.kuikly.core.nvi.NativeMethod
import com.tencent.kuikly.core.pager.Pager

/**
 * Stands for the Android render side in core tests: opens a page through the project's
 * KuiklyCoreEntry, as the render side does, records the page's native calls and answers its module
 * calls through [onModuleCall].
 */
class KuiklyTestHost {
    class NativeCall(val type: Int, val args: List<Any?>)

    val calls = ArrayList<NativeCall>()
    var onModuleCall: (module: String, method: String, params: Any?, callback: ((Any?) -> Unit)?) -> Any? = { _, _, _, _ -> null }
    val pagerId = "test_${++opened}"

    private val entry = KuiklyCoreEntry().apply {
        delegate = object : IKuiklyCoreEntry.Delegate {
            @Suppress("UNCHECKED_CAST")
            override fun callNative(type: Int, key: Any?, arg1: Any?, arg2: Any?, arg3: Any?, arg4: Any?, arg5: Any?): Any? {
                calls.add(NativeCall(type, listOf(arg1, arg2, arg3, arg4, arg5)))
                return if (type == NativeMethod.CALL_MODULE) {
                    onModuleCall(arg1 as String, arg2 as String, arg3, arg4 as ((Any?) -> Unit)?)
                } else null
            }
        }
    }

    /** CREATE_INSTANCE for [pageName] with [params] as its page data. */
    fun open(pageName: String, params: Map<String, Any?> = emptyMap()): Pager {
        send(
            KotlinMethod.CREATE_INSTANCE, pageName,
            mapOf(
                "param" to params, "rootViewWidth" to 375f, "rootViewHeight" to 812f, "deviceWidth" to 375f,
                "deviceHeight" to 812f, "statusBarHeight" to 24f, "platform" to "android",
                "safeAreaInsets" to mapOf("top" to 24f, "left" to 0f, "bottom" to 0f, "right" to 0f),
            )
        )
        return PagerManager.findPager(pagerId)!!
    }

    /** Opens a page (a test container) whose body is [content], with the project's [modules]. */
    fun openContent(modules: Map<String, Module> = emptyMap(), params: Map<String, Any?> = emptyMap(), content: ViewBuilder): Pager {
        val name = "test_content_$pagerId"
        BridgeManager.registerPageRouter(name) { ContentPage(modules, content) }
        return open(name, params)
    }

    fun send(type: Int, arg1: Any? = null, arg2: Any? = null) = entry.callKotlinMethod(type, pagerId, arg1, arg2, null, null, null)

    fun moduleCalls(module: String): List<NativeCall> = calls.filter { it.type == NativeMethod.CALL_MODULE && it.args[0] == module }

    private class ContentPage(private val modules: Map<String, Module>, private val content: ViewBuilder) : Pager() {
        override fun createExternalModules(): Map<String, Any> = modules
        override fun body(): ViewBuilder = content
    }

    companion object {
        private var opened = 0
    }
}
