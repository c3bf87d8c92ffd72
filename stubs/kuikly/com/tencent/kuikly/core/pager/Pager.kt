// Stand-in for Kuikly (not served by any registry): the page base class with the lifecycle that
// the project overrides, its page data and its modules, written from the project's call sites.
// BridgeManager creates a pager on CREATE_INSTANCE, fills its PageData, runs created() and builds
// body() into it; UPDATE_INSTANCE and DESTROY_INSTANCE drive the rest of its life.
package com.tencent.kuikly.core.pager

import com.tencent.kuikly.core.base.BackPressCallback
import com.tencent.kuikly.core.base.ContainerAttr
import com.tencent.kuikly.core.base.PagerScope
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.event.Event
import com.tencent.kuikly.core.coroutines.CoroutineScope
import com.tencent.kuikly.core.coroutines.LifecycleScope
import com.tencent.kuikly.core.manager.BridgeManager
import com.tencent.kuikly.core.manager.PagerManager
import com.tencent.kuikly.core.module.CalendarModule
import com.tencent.kuikly.core.module.Module
import com.tencent.kuikly.core.module.NotifyModule
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.module.SharedPreferencesModule
import com.tencent.kuikly.core.nvi.NativeMethod
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.timer.MainQueue

interface IPager : PagerScope {
    val pageData: PageData
    val pageName: String
    val lifecycleScope: CoroutineScope
    fun <T : Module> acquireModule(name: String): T
    fun <T : Module> getModule(name: String): T?
    fun getViewWithNativeRef(nativeRef: Int): Any?
    fun addPagerEventObserver(observer: IPagerEventObserver)
    fun removePagerEventObserver(observer: IPagerEventObserver)
}

/** Sees every pager event (UPDATE_INSTANCE) after the pager itself. */
interface IPagerEventObserver {
    fun onPagerEvent(pagerEvent: String, eventData: JSONObject)
}

class SafeAreaInsets(val top: Float, val left: Float, val bottom: Float, val right: Float)

/** What the page was opened with, and the screen it shows on (dp). */
class PageData {
    var params: JSONObject = JSONObject()
        internal set
    var pageViewWidth: Float = 0f
        internal set
    var pageViewHeight: Float = 0f
        internal set
    var deviceHeight: Float = 0f
        internal set
    var activityHeight: Float = 0f
        internal set
    var androidBottomBavBarHeight: Float = 0f
        internal set
    var statusBarHeight: Float = 0f
        internal set
    var safeAreaInsets: SafeAreaInsets = SafeAreaInsets(0f, 0f, 0f, 0f)
        internal set
    var platform: String = "android"
        internal set
    val isAndroid: Boolean get() = platform == "android"
    val isIOS: Boolean get() = platform == "iOS"
    val isIphoneX: Boolean get() = isIOS && safeAreaInsets.bottom > 0f
}

class BackPressHandler {
    private val callbacks = ArrayList<BackPressCallback>()

    fun addCallback(callback: BackPressCallback) {
        callbacks.add(callback)
    }

    fun removeCallback(callback: BackPressCallback) {
        callbacks.remove(callback)
    }

    fun containsCallback(callback: BackPressCallback): Boolean = callback in callbacks

    /** A back press of the render view: the latest callback takes it; false when there is none. */
    internal fun handleOnBackPressed(): Boolean = callbacks.lastOrNull()?.let { it.handleOnBackPressed(); true } ?: false
}

abstract class Pager : ViewContainer<ContainerAttr, Event>(), IPager {
    final override val pageData = PageData()
    final override var pageName: String = ""
        internal set
    final override val lifecycleScope: LifecycleScope by lazy { LifecycleScope(this) }
    val backPressHandler = BackPressHandler()
    private val modules = HashMap<String, Module>()
    private val eventObservers = ArrayList<IPagerEventObserver>()

    abstract fun body(): ViewBuilder

    override fun createAttr(): ContainerAttr = ContainerAttr()
    override fun createEvent(): Event = Event()
    override fun viewName(): String = "KRView"

    open fun pageDidAppear() {}
    open fun pageDidDisappear() {}
    open fun pageWillDestroy() {}
    open fun themeDidChanged(data: JSONObject) {}
    open fun onReceivePagerEvent(pagerEvent: String, eventData: JSONObject) {}
    open fun isNightMode(): Boolean = false
    open fun debugUIInspector(): Boolean = false

    /** The project's own modules, by module name. */
    open fun createExternalModules(): Map<String, Any>? = null

    @Suppress("UNCHECKED_CAST")
    final override fun <T : Module> acquireModule(name: String): T =
        getModule(name) ?: throw IllegalStateException("Module $name is not registered in pager $pageName")

    @Suppress("UNCHECKED_CAST")
    final override fun <T : Module> getModule(name: String): T? {
        modules[name]?.let { return it as T }
        val module: Module = when (name) {
            RouterModule.MODULE_NAME -> RouterModule()
            NotifyModule.MODULE_NAME -> NotifyModule()
            SharedPreferencesModule.MODULE_NAME -> SharedPreferencesModule()
            CalendarModule.MODULE_NAME -> CalendarModule()
            else -> createdExternalModules[name] as? Module ?: return null
        }
        module.pagerId = pagerId
        modules[name] = module
        return module as T
    }

    private val createdExternalModules: Map<String, Any> by lazy { createExternalModules() ?: emptyMap() }

    final override fun getViewWithNativeRef(nativeRef: Int): Any? = PagerManager.viewWithNativeRef(nativeRef)

    final override fun addPagerEventObserver(observer: IPagerEventObserver) {
        eventObservers.add(observer)
    }

    final override fun removePagerEventObserver(observer: IPagerEventObserver) {
        eventObservers.remove(observer)
    }

    /** UPDATE_INSTANCE: the appear / disappear hooks, onReceivePagerEvent, then the observers. */
    internal fun receivePagerEvent(pagerEvent: String, eventData: JSONObject) {
        when (pagerEvent) {
            "viewDidAppear" -> pageDidAppear()
            "viewDidDisappear" -> pageDidDisappear()
            "onBackPressed" -> BridgeManager.callNative(pagerId, NativeMethod.CALL_MODULE, "KRBackPressModule", "backHandle",
                "{\"consumed\":${if (backPressHandler.handleOnBackPressed()) 1 else 0}}")
        }
        onReceivePagerEvent(pagerEvent, eventData)
        eventObservers.toList().forEach { it.onPagerEvent(pagerEvent, eventData) }
    }

    override fun buildContent() {
        body()(this)
    }

    /** CREATE_INSTANCE: the pager gets its id, name and data, runs created() and builds its tree. */
    internal fun create(pagerId: String, pageName: String) {
        this.pageName = pageName
        attachTo(null, pagerId)
        PagerManager.addPager(this)
        created()
        buildContent()
        viewDidLoad()
    }

    /** DESTROY_INSTANCE: pageWillDestroy(), then the tree, timers, coroutines and notifies go. */
    internal fun destroy() {
        pageWillDestroy()
        removeFromTree()
        MainQueue.cancelAll(pagerId)
        LifecycleScope.cancelAll(pagerId)
        (modules[NotifyModule.MODULE_NAME] as? NotifyModule)?.removeAll()
        PagerManager.removePager(pagerId)
    }
}
