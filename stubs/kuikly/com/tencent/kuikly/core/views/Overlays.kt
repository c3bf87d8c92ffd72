// Stand-in for Kuikly (not served by any registry): Modal, AlertDialog, ActionSheet and
// TransitionView, written from the project's call sites. A dialog or sheet builds its custom
// background and content views while its show attr is true and removes them when it turns false;
// a TransitionView's transition ends as soon as its transitionAppear changes.
package com.tencent.kuikly.core.views

import com.tencent.kuikly.core.base.Animation
import com.tencent.kuikly.core.base.Attr
import com.tencent.kuikly.core.base.ContainerAttr
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.event.Event
import com.tencent.kuikly.core.timer.setTimeout

// Modal

class ModalView : ViewContainer<ContainerAttr, Event>() {
    override fun createAttr() = ContainerAttr()
    override fun createEvent() = Event()
    override fun viewName() = "KRModalView"
}

fun ViewContainer<*, *>.Modal(inWindow: Boolean, init: ModalView.() -> Unit) = addChild(ModalView()) {
    attr { with("inWindow", inWindow) }
    init()
}

/** Runs when the modal, dialog or sheet is about to close. */
fun Event.willDismiss(handler: () -> Unit) = register(WILL_DISMISS) { handler() }

internal const val WILL_DISMISS = "willDismiss"

// AlertDialog and ActionSheet

open class PopupAttr : ContainerAttr() {
    internal var shown = false
    internal var contentBuilder: ViewBuilder? = null
    internal var backgroundBuilder: ViewBuilder? = null

    fun inWindow(v: Boolean): Attr = keepProp("inWindow", v)
    fun actionButtons(vararg titles: String): Attr = keepProp("actionButtons", titles.toList())

    fun customContentView(builder: ViewBuilder) {
        contentBuilder = builder
    }

    fun customBackgroundView(builder: ViewBuilder) {
        backgroundBuilder = builder
    }

    protected fun show(v: Boolean): Attr {
        shown = v
        return keepProp("visible", v)
    }
}

open class PopupEvent : Event() {
    fun clickBackgroundMask(handler: (Any?) -> Unit) = register("clickBackgroundMask", handler)
    fun clickActionButton(handler: (index: Int) -> Unit) = register("clickActionButton") {
        handler((it as? com.tencent.kuikly.core.nvi.serialization.json.JSONObject)?.optInt("index", 0) ?: (it as? Number)?.toInt() ?: 0)
    }
}

abstract class PopupView<A : PopupAttr, E : PopupEvent> : ViewContainer<A, E>() {
    private var built = false

    override fun attrDidChange() {
        if (attr.shown && !built) {
            built = true
            attr.backgroundBuilder?.invoke(this)
            attr.contentBuilder?.invoke(this)
        } else if (!attr.shown && built) {
            built = false
            removeAllChildren()
        }
    }
}

class AlertDialogAttr : PopupAttr() {
    fun showAlert(v: Boolean): Attr = show(v)
}

class AlertDialogEvent : PopupEvent() {
    fun willDismiss(handler: () -> Unit) = register(WILL_DISMISS) { handler() }
}

class AlertDialogView : PopupView<AlertDialogAttr, AlertDialogEvent>() {
    override fun createAttr() = AlertDialogAttr()
    override fun createEvent() = AlertDialogEvent()
    override fun viewName() = "KRAlertDialogView"
}

fun ViewContainer<*, *>.AlertDialog(init: AlertDialogView.() -> Unit) = addChild(AlertDialogView(), init)

class ActionSheetAttr : PopupAttr() {
    fun showActionSheet(v: Boolean): Attr = show(v)
}

class ActionSheetView : PopupView<ActionSheetAttr, PopupEvent>() {
    override fun createAttr() = ActionSheetAttr()
    override fun createEvent() = PopupEvent()
    override fun viewName() = "KRActionSheetView"
}

fun ViewContainer<*, *>.ActionSheet(init: ActionSheetView.() -> Unit) = addChild(ActionSheetView(), init)

// TransitionView

enum class TransitionType { CUSTOM }

class TransitionAttr : ContainerAttr() {
    fun transitionAppear(v: Boolean): Attr = keepProp("transitionAppear", v)
    fun customAnimation(animation: Animation): Attr = keepProp("customAnimation", animation)
    fun customBeginAnimationAttr(block: Attr.() -> Unit): Attr = keepProp("customBeginAnimationAttr", block)
    fun customEndAnimationAttr(block: Attr.() -> Unit): Attr = keepProp("customEndAnimationAttr", block)
}

class TransitionEvent : Event() {
    /** The payload tells whether the view stays mounted (true after appearing). */
    fun transitionFinish(handler: (Boolean) -> Unit) = register("transitionFinish") {
        handler((it as? com.tencent.kuikly.core.nvi.serialization.json.JSONObject)?.optBoolean("appear") ?: it as? Boolean ?: false)
    }
}

class TransitionView(val type: TransitionType) : ViewContainer<TransitionAttr, TransitionEvent>() {
    private var appeared: Boolean? = null

    override fun createAttr() = TransitionAttr()
    override fun createEvent() = TransitionEvent()
    override fun viewName() = "KRTransitionView"

    /** With no animation here, transitionFinish follows each change of transitionAppear, on the next turn of the main
     * Looper (once the view's event block has registered it), and tells whether the view appeared. */
    override fun attrDidChange() {
        val appear = attr.getProp("transitionAppear") as? Boolean ?: false
        if (appear == appeared) return
        appeared = appear
        setTimeout(pagerId, 0) { event.fireEvent("transitionFinish", appear) }
    }
}

fun ViewContainer<*, *>.TransitionView(type: TransitionType, init: TransitionView.() -> Unit) = addChild(TransitionView(type), init)
