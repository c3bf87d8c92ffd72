// Stand-in for Kuikly (not served by any registry): the view tree, written from the project's
// call sites. Builders add views to their container; each view keeps its attrs and event handlers.
// An attr {} block runs under a ReactiveObserver, so a write to an observable it read runs it
// again. A view inside a pager has a native counterpart reached through the pager's NativeBridge
// (CREATE_VIEW, SET_VIEW_PROP for raw props and events, CALL_VIEW_METHOD, REMOVE_VIEW). No layout
// engine and no drawing.
package com.tencent.kuikly.core.base

import com.tencent.kuikly.core.base.event.Event
import com.tencent.kuikly.core.manager.BridgeManager
import com.tencent.kuikly.core.manager.PagerManager
import com.tencent.kuikly.core.module.Module
import com.tencent.kuikly.core.nvi.NativeMethod
import com.tencent.kuikly.core.pager.IPager
import com.tencent.kuikly.core.pager.PageData
import com.tencent.kuikly.core.reactive.ReactiveObserver
import com.tencent.kuikly.core.timer.setTimeout

interface PagerScope {
    val pagerId: String
}

typealias ViewBuilder = ViewContainer<*, *>.() -> Unit

abstract class BackPressCallback {
    abstract fun handleOnBackPressed()
}

abstract class DeclarativeBaseView<A : Attr, E : Event> : PagerScope {
    private var ownPagerId = ""
    override val pagerId: String get() = ownPagerId

    /** The container this view was added to (null for a pager, or once removed). */
    var parentView: ViewContainer<*, *>? = null
        private set

    /** The tag that names this view to the native side. */
    val nativeRef: Int = ++lastNativeRef

    private var attached = false
    private var removed = false
    private val observers = ArrayList<ReactiveObserver>()

    val attr: A by lazy { createAttr().also { it.ownerView = this } }
    val event: E by lazy { createEvent().also { it.ownerView = this } }

    abstract fun createAttr(): A
    abstract fun createEvent(): E
    abstract fun viewName(): String

    fun getViewAttr(): A = attr
    fun getViewEvent(): E = event

    fun getPager(): IPager = PagerManager.getPager(pagerId)

    @get:JvmName("pagerProperty")
    val pager: IPager
        get() = getPager()

    val pagerData: PageData
        get() = getPager().pageData

    /** The pager's module of that name, or null. */
    open fun <T : Module> getModule(name: String): T? = getPager().getModule(name)

    /** Runs [init] on the attrs now, and again whenever an observable that it read changes. */
    fun attr(init: A.() -> Unit) {
        observe {
            attr.init()
            ReactiveObserver.untracked { attrDidChange() }
        }
    }

    fun event(init: E.() -> Unit) {
        event.init()
    }

    fun <T : DeclarativeBaseView<*, *>> T.ref(ref: (ViewRef<T>) -> Unit) {
        ref(ViewRef(this))
    }

    @JvmName("refView")
    fun <T : DeclarativeBaseView<*, *>> ref(view: T, ref: (ViewRef<T>) -> Unit) {
        ref(ViewRef(view))
    }

    /** Sets the props in [attrBlock] at once; [completion] runs when the animation's time is up. */
    fun animateToAttr(animation: Animation, completion: (() -> Unit)? = null, attrBlock: Attr.() -> Unit) {
        attr.attrBlock()
        if (completion != null) setTimeout(pagerId, (animation.duration * 1000).toInt()) { completion() }
    }

    open fun created() {}
    open fun viewDidLoad() {}
    open fun viewDidLayout() {}
    open fun viewDidUnload() {}
    open fun viewDestroyed() {}
    open fun didRemoveFromParentView() {}

    /** Calls a method of the native view (CALL_VIEW_METHOD). */
    fun callViewMethod(method: String, params: String? = null, callback: ((Any?) -> Unit)? = null): Any? =
        if (attached) BridgeManager.callNative(pagerId, NativeMethod.CALL_VIEW_METHOD, nativeRef, method, params, callback) else null

    /** Runs [block] under an observer owned by this view (disposed with it). */
    internal fun observe(block: () -> Unit) {
        val o = ReactiveObserver(block)
        observers.add(o)
        o.run()
    }

    /** Runs this view's observers again (a directive whose branches grew). */
    internal fun rerunObservers() {
        observers.toList().forEach { it.run() }
    }

    internal fun sendProp(key: String, value: Any) {
        if (attached) BridgeManager.callNative(pagerId, NativeMethod.SET_VIEW_PROP, nativeRef, key, value)
    }

    internal fun sendEventHandler(name: String) {
        if (!attached) return
        val callback: (Any?) -> Unit = { data -> event.fireEvent(name, BridgeManager.toKuiklyValue(data)) }
        BridgeManager.callNative(pagerId, NativeMethod.SET_VIEW_PROP, nativeRef, name, callback)
    }

    internal fun attachTo(parent: ViewContainer<*, *>?, pagerId: String) {
        parentView = parent
        ownPagerId = pagerId
        PagerManager.registerView(this)
        if (parent != null) {
            attached = true
            BridgeManager.callNative(pagerId, NativeMethod.CREATE_VIEW, nativeRef, viewName())
        }
    }

    /** Sees each event before its handler runs (views that keep state from their events). */
    internal open fun willFireEvent(eventName: String, data: Any?) {}

    /** Runs after each run of an attr {} block (views that show or hide content from their attrs). */
    internal open fun attrDidChange() {}

    /** Builds what the view adds itself, once its attrs are set (a ComposeView's body). */
    internal open fun buildContent() {}

    /** Takes the view (and its children) out of the tree: observers stop, the native view goes. */
    internal open fun removeFromTree() {
        if (removed) return
        removed = true
        observers.forEach { it.dispose() }
        observers.clear()
        viewDidUnload()
        viewDestroyed()
        didRemoveFromParentView()
        if (attached) BridgeManager.callNative(pagerId, NativeMethod.REMOVE_VIEW, nativeRef)
        attached = false
        PagerManager.unregisterView(this)
        parentView = null
    }

    internal val isRemoved: Boolean get() = removed

    override fun toString(): String = "${javaClass.simpleName}#$nativeRef"

    companion object {
        private var lastNativeRef = 0
    }
}

abstract class ViewContainer<A : ContainerAttr, E : Event> : DeclarativeBaseView<A, E>() {
    private val children = ArrayList<DeclarativeBaseView<*, *>>()

    /** The views added to this container, in order. */
    val childViews: List<DeclarativeBaseView<*, *>> get() = children

    fun <T : DeclarativeBaseView<*, *>> addChild(child: T, init: T.() -> Unit) {
        insertChild(children.size, child, init)
    }

    internal fun <T : DeclarativeBaseView<*, *>> insertChild(index: Int, child: T, init: T.() -> Unit) {
        children.add(index, child)
        child.attachTo(this, pagerId)
        ReactiveObserver.untracked {
            child.init()
            child.created()
            child.buildContent()
            child.viewDidLoad()
        }
    }

    fun removeChild(child: DeclarativeBaseView<*, *>) {
        if (children.remove(child)) child.removeFromTree()
    }

    internal fun removeAllChildren() {
        children.toList().forEach { removeChild(it) }
    }

    override fun removeFromTree() {
        removeAllChildren()
        super.removeFromTree()
    }
}

abstract class ComposeView<A : ComposeAttr, E : ComposeEvent> : ViewContainer<A, E>() {
    abstract fun body(): ViewBuilder

    override fun viewName(): String = "KRView"

    override fun buildContent() {
        body()(this)
    }

    /** Calls the handler that this view's event object registered under [eventName], with [data] as is. */
    fun emit(eventName: String, data: Any?) {
        event.fireEvent(eventName, data)
    }
}

open class ComposeEvent : Event()

class ViewRef<out T : DeclarativeBaseView<*, *>>(private val target: T) {
    /** The view, or null once it has left the tree. */
    val view: T? get() = if (target.isRemoved) null else target
    val nativeRef: Int get() = target.nativeRef
}
