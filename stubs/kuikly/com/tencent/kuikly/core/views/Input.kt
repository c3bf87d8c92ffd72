// Stand-in for Kuikly (not served by any registry): Input and TextArea with the attr, event and
// imperative members the project calls, written from its call sites. The current text and
// selection are kept here (from setText / setTextInputState and from fired text events), so
// getTextInputState answers without a native view; focus and blur go to the native view.
package com.tencent.kuikly.core.views

import com.tencent.kuikly.core.base.Attr
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.DeclarativeBaseView
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.event.Event
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

enum class LengthLimitType { CHARACTER }

class InputParams(val text: String)

class KeyboardParams(val height: Float, val duration: Float)

data class TextInputState(val text: String, val selectionStart: Int = text.length, val selectionEnd: Int = selectionStart) {
    fun encode(): JSONObject = JSONObject().put("text", text).put("selectionStart", selectionStart).put("selectionEnd", selectionEnd)

    override fun toString(): String = "TextInputState($text, $selectionStart, $selectionEnd)"

    companion object {
        fun decode(params: JSONObject?): TextInputState {
            val text = params?.optString("text") ?: ""
            val start = params?.optInt("selectionStart", text.length) ?: text.length
            return TextInputState(text, start, params?.optInt("selectionEnd", start) ?: start)
        }
    }
}

/** One styled run of input text. */
class InputSpan : TextAttr()

class InputSpans {
    val spans = ArrayList<InputSpan>()

    fun addSpan(span: InputSpan): InputSpans {
        spans.add(span)
        return this
    }
}

open class InputAttr : Attr() {
    fun text(v: String): Attr = keepProp("text", v)
    fun placeholder(v: String): Attr = keepProp("placeholder", v)
    fun placeholderColor(c: Color): Attr = keepProp("placeholderColor", c)
    fun color(c: Color): Attr = keepProp("color", c)
    fun fontSize(v: Float): Attr = keepProp("fontSize", v)
    fun tintColor(c: Color): Attr = keepProp("tintColor", c)
    fun autofocus(v: Boolean): Attr = keepProp("autofocus", v)
    fun keyboardTypeNumber(): Attr = keepProp("keyboardType", "number")
    fun returnKeyTypeDone(): Attr = keepProp("returnKeyType", "done")
    fun returnKeyTypeSearch(): Attr = keepProp("returnKeyType", "search")
    fun imeNoFullscreen(v: Boolean): Attr = keepProp("imeNoFullscreen", v)
    fun maxTextLength(max: Int, type: LengthLimitType): Attr = keepProp("maxTextLength", "$max $type")
}

open class InputEvent : Event() {
    fun textDidChange(isSync: Boolean = false, handler: (InputParams) -> Unit) =
        register(TEXT_DID_CHANGE, { handler(inputParams(it)) }, isSync)

    fun inputFocus(handler: (InputParams) -> Unit) = register("inputFocus") { handler(inputParams(it)) }
    fun inputBlur(handler: (InputParams) -> Unit) = register("inputBlur") { handler(inputParams(it)) }
    fun inputReturn(handler: (InputParams) -> Unit) = register("inputReturn") { handler(inputParams(it)) }
    fun keyboardHeightChange(handler: (KeyboardParams) -> Unit) = register("keyboardHeightChange") {
        val j = it as? JSONObject
        handler(KeyboardParams(j?.optDouble("height", 0.0)?.toFloat() ?: 0f, j?.optDouble("duration", 0.0)?.toFloat() ?: 0f))
    }

    private fun inputParams(data: Any?) = InputParams((data as? JSONObject)?.optString("text") ?: data as? String ?: "")

    companion object {
        const val TEXT_DID_CHANGE = "textDidChange"
    }
}

class InputView : DeclarativeBaseView<InputAttr, InputEvent>() {
    /** The text as last set or reported. */
    private var textState = TextInputState("")

    override fun createAttr() = InputAttr()
    override fun createEvent() = InputEvent()
    override fun viewName() = "KRTextFieldView"

    fun focus() {
        callViewMethod("focus")
    }

    fun blur() {
        callViewMethod("blur")
    }

    fun setText(text: String) {
        textState = TextInputState(text)
        callViewMethod("setText", text)
    }

    fun setCursorIndex(index: Int) {
        textState = TextInputState(textState.text, index)
        callViewMethod("setCursorIndex", index.toString())
    }

    override fun willFireEvent(eventName: String, data: Any?) {
        if (eventName == InputEvent.TEXT_DID_CHANGE || eventName == "textInputStateChange") {
            (data as? JSONObject)?.let { textState = TextInputState.decode(it) }
        }
    }
}

fun ViewContainer<*, *>.Input(init: InputView.() -> Unit) = addChild(InputView(), init)

class TextAreaAttr : InputAttr() {
    fun lineHeight(v: Float): Attr = keepProp("lineHeight", v)
    fun editable(v: Boolean): Attr = keepProp("editable", v)
    fun textInputState(state: TextInputState): Attr = keepProp("textInputState", state)
    fun inputSpans(spans: InputSpans): Attr = keepProp("inputSpans", spans)
    fun textPostProcessor(processor: String): Attr = with("textPostProcessor", processor)
}

class TextAreaEvent : InputEvent()

class TextAreaView : DeclarativeBaseView<TextAreaAttr, TextAreaEvent>() {
    private var textState = TextInputState("")

    override fun createAttr() = TextAreaAttr()
    override fun createEvent() = TextAreaEvent()
    override fun viewName() = "KRTextAreaView"

    fun focus() {
        callViewMethod("focus")
    }

    fun blur() {
        callViewMethod("blur")
    }

    fun setTextInputState(state: TextInputState) {
        textState = state
        callViewMethod("setTextInputState", state.encode().toString())
    }

    /** Answers with the text and selection as last set or reported. */
    fun getTextInputState(callback: (TextInputState) -> Unit) {
        // The callback runs at once, inside this call, with the state kept here. Kuikly's TextArea
        // instead asks the native view and answers later through the callback.
        callback(textState)
    }

    override fun willFireEvent(eventName: String, data: Any?) {
        if (eventName == InputEvent.TEXT_DID_CHANGE || eventName == "textInputStateChange") {
            (data as? JSONObject)?.let { textState = TextInputState.decode(it) }
        }
    }
}

fun ViewContainer<*, *>.TextArea(init: TextAreaView.() -> Unit) = addChild(TextAreaView(), init)
