/*
 * Turns the native text area's events into typed handler calls, decoding each event's JSON
 * parameters before passing them on. A text input state change runs in a fixed order: the before
 * hook, then the state hook, then the handler, then the after hook. The three hooks are separate
 * nullable fields that can be set or cleared at any time.
 */
package com.miravik.kuikly.shared.pages.creation

import com.tencent.kuikly.core.base.event.Event
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.InputParams
import com.tencent.kuikly.core.views.TextInputState

class GenerationTextAreaEvent: Event() {
    private var beforeNativeEventCallback: (() -> Unit)? = null
    private var afterNativeEventCallback: (() -> Unit)? = null
    private var nativeTextInputStateCallback: ((TextInputState) -> Unit)? = null

    fun setBeforeNativeEventCallback(callback: (() -> Unit)?) {
        beforeNativeEventCallback = callback
    }

    fun setAfterNativeEventCallback(callback: (() -> Unit)?) {
        afterNativeEventCallback = callback
    }

    fun setNativeTextInputStateCallback(callback: ((TextInputState) -> Unit)?) {
        nativeTextInputStateCallback = callback
    }

    /**
     * skipFlush is passed on to register unchanged. The state is decoded once and the same object
     * goes to both the state hook and the handler.
     */
    fun textInputStateChange(skipFlush: Boolean, handler: (TextInputState) -> Unit) {
        register("textInputStateChange", { params ->
            val state = decodeTextInputState(params)
            beforeNativeEventCallback?.invoke()
            nativeTextInputStateCallback?.invoke(state)
            // The after hook runs even if the handler throws. A throw from the before hook or the
            // state hook skips it, because those calls sit outside the try.
            try {
                handler(state)
            } finally {
                afterNativeEventCallback?.invoke()
            }
        }, skipFlush)
    }

    fun promptTagClick(handler: (String) -> Unit) {
        // This is registered with true as register's third argument, the same value
        // textInputStateChange passes when skipFlush is true.
        register("promptTagClick", { params ->
            val data = params as JSONObject
            handler(data.optString("id"))
        }, true)
    }

    fun textLengthBeyondLimit(handler: (Any?) -> Unit) {
        // The handler receives the raw params without decoding.
        register("textLengthBeyondLimit", handler)
    }

    fun inputFocus(handler: (InputParams) -> Unit) {
        register("inputFocus", { params ->
            val data = params as JSONObject
            handler(InputParams(data.optString("text")))
        })
    }

    fun inputBlur(handler: (InputParams) -> Unit) {
        register("inputBlur", { params ->
            val data = params as JSONObject
            handler(InputParams(data.optString("text")))
        })
    }

    fun keyboardHeightChange(handler: (KeyboardHeightParams) -> Unit) {
        // A missing height or duration becomes 0.0, converted to Float, and a missing curve
        // becomes 0.
        register("keyboardHeightChange", { params ->
            val data = params as JSONObject
            handler(
                KeyboardHeightParams(
                    height = data.optDouble("height", 0.0).toFloat(),
                    duration = data.optDouble("duration", 0.0).toFloat(),
                    curve = data.optInt("curve", 0),
                )
            )
        })
    }

    /**
     * The safe cast hands decode a null whenever params is not a JSONObject.
     */
    private fun decodeTextInputState(params: Any?): TextInputState =
        TextInputState.decode(params as? JSONObject)

    companion object
}
