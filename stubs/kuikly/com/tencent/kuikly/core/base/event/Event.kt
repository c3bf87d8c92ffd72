// Stand-in for Kuikly (not served by any registry): the event base class with the gesture members
// that the project's event {} blocks call, and the payload types, written from its call sites.
// Each handler is kept under its event name; fireEvent (tests, the start command) or the native
// view (through the callback sent with SET_VIEW_PROP) runs it.
package com.tencent.kuikly.core.base.event

import com.tencent.kuikly.core.base.DeclarativeBaseView
import com.tencent.kuikly.core.layout.Frame
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.pager.IPager

open class Event {
    internal var ownerView: DeclarativeBaseView<*, *>? = null
    private val handlers = LinkedHashMap<String, (Any?) -> Unit>()

    @get:JvmName("pagerProperty")
    val pager: IPager
        get() = getPager()

    fun getPager(): IPager = ownerView!!.getPager()

    fun register(eventName: String, handler: (Any?) -> Unit) {
        handlers[eventName] = handler
        ownerView?.sendEventHandler(eventName)
    }

    /**
     * isSync is dropped here, so every handler is registered the same way, whereas in Kuikly a
     * sync event reaches its Kotlin handler synchronously during the native call.
     */
    @Suppress("UNUSED_PARAMETER")
    fun register(eventName: String, handler: (Any?) -> Unit, isSync: Boolean) = register(eventName, handler)

    /** Runs the handler registered under [eventName] with [data]; false when there is none. */
    fun fireEvent(eventName: String, data: Any? = null): Boolean {
        ownerView?.willFireEvent(eventName, data)
        val h = handlers[eventName] ?: return false
        h(data)
        return true
    }

    internal fun handlerEntries(): Map<String, (Any?) -> Unit> = handlers

    fun click(handler: (ClickParams) -> Unit) = register(CLICK) { handler(ClickParams.from(it)) }
    fun doubleClick(handler: (ClickParams) -> Unit) = register(DOUBLE_CLICK) { handler(ClickParams.from(it)) }
    fun longPress(handler: (LongPressParams) -> Unit) = register(LONG_PRESS) { handler(LongPressParams.from(it)) }
    fun pan(handler: (PanGestureParams) -> Unit) = register(PAN) { handler(PanGestureParams.from(it)) }
    fun touchDown(isSync: Boolean = false, handler: (TouchParams) -> Unit) = register(TOUCH_DOWN, { handler(TouchParams.from(it)) }, isSync)
    fun touchMove(isSync: Boolean = false, handler: (TouchParams) -> Unit) = register(TOUCH_MOVE, { handler(TouchParams.from(it)) }, isSync)
    fun touchUp(isSync: Boolean = false, handler: (TouchParams) -> Unit) = register(TOUCH_UP, { handler(TouchParams.from(it)) }, isSync)
    fun touchCancel(isSync: Boolean = false, handler: (TouchParams) -> Unit) = register(TOUCH_CANCEL, { handler(TouchParams.from(it)) }, isSync)
    fun animationCompletion(handler: (AnimationCompletionParams) -> Unit) =
        register(ANIMATION_COMPLETION) { handler(AnimationCompletionParams((it as? JSONObject)?.optString("attr") ?: "")) }

    companion object {
        const val CLICK = "click"
        const val DOUBLE_CLICK = "doubleClick"
        const val LONG_PRESS = "longPress"
        const val PAN = "pan"
        const val TOUCH_DOWN = "touchDown"
        const val TOUCH_MOVE = "touchMove"
        const val TOUCH_UP = "touchUp"
        const val TOUCH_CANCEL = "touchCancel"
        const val ANIMATION_COMPLETION = "animationCompletion"
        const val LAYOUT_FRAME_DID_CHANGE = "layoutFrameDidChange"
        const val DID_APPEAR = "didAppear"
        const val RENDER_VIEW_DID_CREATED = "renderViewDidCreated"
    }
}

/**
 * No layout runs in this stub, so this handler fires only when fireEvent or the native view sends
 * the event, whereas in Kuikly the core fires it itself once its layout pass gives the view a new
 * frame.
 */
fun Event.layoutFrameDidChange(handler: (Frame) -> Unit) = register(Event.LAYOUT_FRAME_DID_CHANGE) {
    val j = it as? JSONObject
    handler(it as? Frame ?: Frame(num(j, "x"), num(j, "y"), num(j, "width"), num(j, "height")))
}

fun Event.didAppear(handler: () -> Unit) = register(Event.DID_APPEAR) { handler() }

fun Event.renderViewDidCreated(handler: () -> Unit) = register(Event.RENDER_VIEW_DID_CREATED) { handler() }

internal fun num(j: JSONObject?, key: String): Float = j?.optDouble(key, 0.0)?.toFloat() ?: 0f

class ClickParams(val x: Float, val y: Float) {
    companion object {
        fun from(data: Any?): ClickParams = data as? ClickParams ?: (data as? JSONObject).let { ClickParams(num(it, "x"), num(it, "y")) }
    }
}

class Touch(val x: Float, val y: Float, val pointerId: Long)

class TouchParams(val x: Float, val y: Float, val touches: List<Touch>) {
    companion object {
        fun from(data: Any?): TouchParams {
            if (data is TouchParams) return data
            val j = data as? JSONObject
            val arr = j?.optJSONArray("touches")
            val touches = (0 until (arr?.length() ?: 0)).mapNotNull { i ->
                arr?.optJSONObject(i)?.let { Touch(num(it, "x"), num(it, "y"), it.optLong("pointerId", 0L)) }
            }
            return TouchParams(num(j, "x"), num(j, "y"), touches)
        }
    }
}

class PanGestureParams(val state: String, val x: Float, val y: Float, val pageX: Float, val pageY: Float) {
    companion object {
        fun from(data: Any?): PanGestureParams = data as? PanGestureParams ?: (data as? JSONObject).let {
            PanGestureParams(it?.optString("state") ?: "", num(it, "x"), num(it, "y"), num(it, "pageX"), num(it, "pageY"))
        }
    }
}

class LongPressParams(val state: String, val isCancel: Boolean, val x: Float, val y: Float, val pageX: Float, val pageY: Float) {
    companion object {
        fun from(data: Any?): LongPressParams = data as? LongPressParams ?: (data as? JSONObject).let {
            LongPressParams(it?.optString("state") ?: "", it?.optBoolean("isCancel") ?: false, num(it, "x"), num(it, "y"), num(it, "pageX"), num(it, "pageY"))
        }
    }
}

/** The payload of animationCompletion: which animated attr finished. */
class AnimationCompletionParams(val attr: String)
