// Stand-in for Kuikly (not served by any registry): written for this project from its call sites.
// A render view with no drawing and no layout: it runs one page through the project's core entry
// (the calls of com.tencent.kuikly.core.nvi.BridgeCalls), serves the page's module calls and holds
// the native views that the page creates by their exported names in its container. Its activity's
// back presses go to the page first.
package com.tencent.kuikly.core.render.android.expand

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.activity.OnBackPressedDispatcherOwner
import com.tencent.kuikly.core.IKuiklyCoreEntry
import com.tencent.kuikly.core.nvi.KotlinMethod
import com.tencent.kuikly.core.nvi.NativeMethod
import com.tencent.kuikly.core.render.android.IKuiklyRenderExport
import com.tencent.kuikly.core.render.android.IKuiklyRenderViewLifecycleCallback
import com.tencent.kuikly.core.render.android.adapter.KuiklyRenderAdapterManager
import com.tencent.kuikly.core.render.android.css.ktx.putViewData
import com.tencent.kuikly.core.render.android.exception.ErrorReason
import com.tencent.kuikly.core.render.android.expand.module.KRNotifyModule
import com.tencent.kuikly.core.render.android.expand.module.KRRouterModule
import com.tencent.kuikly.core.render.android.expand.module.KRSharedPreferencesModule
import com.tencent.kuikly.core.render.android.export.IKuiklyRenderViewExport
import com.tencent.kuikly.core.render.android.export.IKuiklyRenderViewPropExternalHandler
import com.tencent.kuikly.core.render.android.export.KuiklyRenderBaseModule
import com.tencent.kuikly.core.render.android.performace.KRMonitorType
import com.tencent.kuikly.core.render.android.performace.launch.KRLaunchData
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

/**
 * Puts every native view that the page creates straight into the container, and gives null for
 * every native method other than module calls, view creation, props, removal and view method
 * calls. As a result, no view is ever placed under a parent view or given a frame. In Kuikly, by
 * contrast, the renderer inserts each render view under its parent render view and applies the
 * frame that the page lays out.
 */
class KuiklyRenderViewBaseDelegator(private val delegate: KuiklyRenderViewBaseDelegatorDelegate) {

    private val moduleCreators = HashMap<String, () -> KuiklyRenderBaseModule>()
    private val modules = HashMap<String, KuiklyRenderBaseModule>()
    private val viewCreators = HashMap<String, (Context) -> IKuiklyRenderViewExport>()
    private val propHandlers = ArrayList<IKuiklyRenderViewPropExternalHandler>()
    private val views = HashMap<Int, IKuiklyRenderViewExport>()
    /** For each view, the props that an external handler took, so it can reset them on removal. */
    private val externalProps = HashMap<Int, MutableMap<String, IKuiklyRenderViewPropExternalHandler>>()
    private val lifecycleCallbacks = ArrayList<IKuiklyRenderViewLifecycleCallback>()

    private var container: ViewGroup? = null
    private var coreEntry: IKuiklyCoreEntry? = null
    private var pagerId = ""
    /** The page's answer to the last back press (KRBackPressModule.backHandle). */
    private var backConsumed = false
    /** When no callback of the page takes a back press, the activity's own handling runs. */
    private val backPressCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            backConsumed = false
            sendEvent(EVENT_ON_BACK_PRESSED, emptyMap())
            if (backConsumed) return
            isEnabled = false
            (container?.context as? OnBackPressedDispatcherOwner)?.onBackPressedDispatcher?.onBackPressed()
            isEnabled = true
        }
    }

    private val export = object : IKuiklyRenderExport {
        override fun moduleExport(moduleName: String, creator: () -> KuiklyRenderBaseModule) {
            moduleCreators[moduleName] = creator
        }

        override fun renderViewExport(viewName: String, creator: (Context) -> IKuiklyRenderViewExport) {
            viewCreators[viewName] = creator
        }

        override fun viewPropExternalHandlerExport(handler: IKuiklyRenderViewPropExternalHandler) {
            propHandlers.add(handler)
        }
    }

    fun addKuiklyRenderViewLifeCycleCallback(callback: IKuiklyRenderViewLifecycleCallback) {
        lifecycleCallbacks.add(callback)
    }

    fun removeKuiklyRenderViewLifeCycleCallback(callback: IKuiklyRenderViewLifecycleCallback) {
        lifecycleCallbacks.remove(callback)
    }

    /**
     * Creates page [pageName] with [pageData] as its params, in [container]. The page is built when
     * this returns; onFirstFramePaint follows on the main looper.
     */
    fun onAttach(container: ViewGroup, contextCode: String, pageName: String, pageData: Map<String, Any?>) {
        val startedAt = SystemClock.elapsedRealtime()
        this.container = container
        eachCallback { onInit() }
        eachCallback { onInitContextStart() }
        export.moduleExport(KRRouterModule.MODULE_NAME) { KRRouterModule() }
        export.moduleExport(KRSharedPreferencesModule.MODULE_NAME) { KRSharedPreferencesModule() }
        export.moduleExport(KRNotifyModule.MODULE_NAME) { KRNotifyModule() }
        export.moduleExport("KRBackPressModule") {
            object : KuiklyRenderBaseModule() {
                override fun call(method: String, params: String?, callback: ((Any?) -> Unit)?): Any? {
                    backConsumed = JSONObject(params ?: "{}").optInt("consumed") == 1
                    return null
                }
            }
        }
        (container.context as? OnBackPressedDispatcherOwner)?.onBackPressedDispatcher?.addCallback(backPressCallback)
        delegate.registerExternalModule(export)
        delegate.registerExternalRenderView(export)
        delegate.registerViewExternalPropHandler(export)
        delegate.registerTDFModule(export)
        eachCallback { onInitContextFinish() }

        eachCallback { onInitCoreStart() }
        val entry = try {
            Class.forName(CORE_ENTRY_CLASS).getDeclaredConstructor().newInstance() as IKuiklyCoreEntry
        } catch (t: Throwable) {
            eachCallback { onRenderException(t, ErrorReason.INITIALIZE) }
            throw t
        }
        eachCallback { onPreloadClassFinish() }
        entry.delegate = object : IKuiklyCoreEntry.Delegate {
            override fun callNative(type: Int, key: Any?, arg1: Any?, arg2: Any?, arg3: Any?, arg4: Any?, arg5: Any?): Any? =
                this@KuiklyRenderViewBaseDelegator.callNative(type, arg1, arg2, arg3, arg4)
        }
        coreEntry = entry
        pagerId = nextPagerId.incrementAndGet().toString()
        liveDelegators.add(this)
        eachCallback { onInitCoreFinish() }

        KuiklyRenderAdapterManager.krLogAdapter?.i(TAG, "attach page=$pageName pagerId=$pagerId")
        eachCallback { onCreateInstanceStart() }
        callKotlin(KotlinMethod.CREATE_INSTANCE, pageName, createPageData(container, pageData))
        eachCallback { onCreateInstanceFinish() }

        Handler(Looper.getMainLooper()).post {
            if (coreEntry !== entry) return@post
            eachCallback { onFirstFramePaint() }
            if (KRMonitorType.LAUNCH in delegate.performanceMonitorTypes()) {
                delegate.onGetLaunchData(KRLaunchData(SystemClock.elapsedRealtime() - startedAt))
            }
        }
    }

    fun onResume() {
        if (coreEntry == null) return
        callKotlin(KotlinMethod.UPDATE_INSTANCE, EVENT_VIEW_DID_APPEAR, emptyMap<String, Any>())
        eachCallback { onResume() }
    }

    fun onPause() {
        if (coreEntry == null) return
        callKotlin(KotlinMethod.UPDATE_INSTANCE, EVENT_VIEW_DID_DISAPPEAR, emptyMap<String, Any>())
        eachCallback { onPause() }
    }

    /** Destroys the page, then its native views; the page may still call its modules while it goes. */
    fun onDetach() {
        if (coreEntry == null) return
        callKotlin(KotlinMethod.DESTROY_INSTANCE)
        backPressCallback.remove()
        liveDelegators.remove(this)
        views.keys.toList().forEach { removeView(it) }
        modules.values.forEach { it.onDestroy() }
        modules.clear()
        coreEntry = null
        container = null
        eachCallback { onDestroy() }
    }

    /** A pager event: reaches the page's onReceivePagerEvent(event, data). */
    fun sendEvent(event: String, data: Map<String, Any>) {
        if (coreEntry == null) return
        callKotlin(KotlinMethod.UPDATE_INSTANCE, event, data)
    }

    private fun callKotlin(type: Int, arg1: Any? = null, arg2: Any? = null) {
        val entry = coreEntry ?: return
        try {
            entry.callKotlinMethod(type, pagerId, arg1, arg2, null, null, null)
        } catch (t: Throwable) {
            if (!entry.catchException()) throw t
            KuiklyRenderAdapterManager.krLogAdapter?.e(TAG, "page $pagerId threw: $t")
            KuiklyRenderAdapterManager.krUncaughtExceptionHandlerAdapter?.uncaughtException(t)
            eachCallback { onRenderException(t, ErrorReason.CALL_KOTLIN) }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun callNative(type: Int, arg1: Any?, arg2: Any?, arg3: Any?, arg4: Any?): Any? {
        val container = container ?: return null
        return when (type) {
            NativeMethod.CALL_MODULE -> {
                val name = arg1 as String
                val module = modules[name] ?: moduleCreators[name]?.invoke()?.also {
                    it.context = container.context
                    modules[name] = it
                }
                if (module == null) {
                    KuiklyRenderAdapterManager.krLogAdapter?.e(TAG, "no render module named $name")
                    return null
                }
                module.call(arg2 as String, arg3, arg4 as ((Any?) -> Unit)?)
            }
            NativeMethod.CREATE_VIEW -> {
                val view = viewCreators[arg2 as String]?.invoke(container.context) ?: return false
                views[arg1 as Int] = view
                container.addView(view.view())
                true
            }
            NativeMethod.SET_VIEW_PROP -> {
                val tag = arg1 as Int
                val view = views[tag] ?: return null
                val key = arg2 as String
                val value = arg3 ?: return null
                view.view().putViewData(key, value)
                if (!view.setProp(key, value)) {
                    propHandlers.firstOrNull { it.setViewExternalProp(view, key, value) }
                        ?.let { externalProps.getOrPut(tag) { HashMap() }[key] = it }
                }
                null
            }
            NativeMethod.REMOVE_VIEW -> removeView(arg1 as Int)
            NativeMethod.CALL_VIEW_METHOD -> {
                val callback = arg4 as ((Any?) -> Unit)?
                views[arg1 as Int]?.call(arg2 as String, arg3 as String?, callback?.let { cb -> { result: Any? -> cb(result) } })
            }
            else -> null
        }
    }

    private fun removeView(tag: Int) {
        val view = views.remove(tag) ?: return
        externalProps.remove(tag)?.forEach { (key, handler) -> handler.resetViewExternalProp(view, key) }
        view.onDestroy()
        container?.removeView(view.view())
    }

    private fun createPageData(container: ViewGroup, params: Map<String, Any?>): Map<String, Any?> {
        val context = container.context
        val resources = context.resources
        val metrics = resources.displayMetrics
        val density = metrics.density
        val statusBarId = resources.getIdentifier("status_bar_height", "dimen", "android")
        val statusBarHeight = if (statusBarId > 0) resources.getDimensionPixelSize(statusBarId) / density else 0f
        val deviceWidth = metrics.widthPixels / density
        val deviceHeight = metrics.heightPixels / density
        val appVersion = runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }
            .getOrNull().orEmpty()
        val nightMode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
            Configuration.UI_MODE_NIGHT_YES
        return mapOf(
            "param" to params,
            "rootViewWidth" to if (container.width > 0) container.width / density else deviceWidth,
            "rootViewHeight" to if (container.height > 0) container.height / density else deviceHeight,
            "deviceWidth" to deviceWidth,
            "deviceHeight" to deviceHeight,
            "statusBarHeight" to statusBarHeight,
            "safeAreaInsets" to mapOf("top" to statusBarHeight, "left" to 0f, "bottom" to 0f, "right" to 0f),
            "density" to density,
            "platform" to "android",
            "osVersion" to Build.VERSION.RELEASE,
            "appVersion" to appVersion,
            "isNightMode" to nightMode,
        )
    }

    private inline fun eachCallback(action: IKuiklyRenderViewLifecycleCallback.() -> Unit) {
        lifecycleCallbacks.toList().forEach(action)
    }

    companion object {
        private const val TAG = "KuiklyRenderView"
        private const val CORE_ENTRY_CLASS = "com.tencent.kuikly.core.android.KuiklyCoreEntry"
        private const val EVENT_VIEW_DID_APPEAR = "viewDidAppear"
        private const val EVENT_VIEW_DID_DISAPPEAR = "viewDidDisappear"
        private const val EVENT_ON_BACK_PRESSED = "onBackPressed"

        private val nextPagerId = AtomicInteger()
        private val liveDelegators = ArrayList<KuiklyRenderViewBaseDelegator>()

        /** A notify for every live page (NotifyModule.addNotify listeners), posted on the main looper. */
        internal fun postNotify(event: String, data: String?) {
            Handler(Looper.getMainLooper()).post {
                liveDelegators.toList().forEach { it.callKotlin(KotlinMethod.SEND_NOTIFY, event, data) }
            }
        }
    }
}
