package com.miravik.kuikly.shared.pages.creation

import com.tencent.kuikly.core.base.DeclarativeBaseView
import com.tencent.kuikly.core.views.InputSpans
import com.tencent.kuikly.core.views.TextAreaAttr
import com.tencent.kuikly.core.views.TextInputState
import kotlin.math.ceil

/**
 * Top-level and public, so other files can refer to the same owner key.
 */
const val GENERATION_PROMPT_OUTER_SCROLL_OWNER = "promptOuterScrollOwner"

private const val MAX_PENDING_TEXT_INPUT_ECHOES = 6

/**
 * The prompt input: the native text area (KRTextAreaView, with the prompt's tag and scroll props)
 * and the prompt's events. It keeps the text and selection it was last given (setTextInputState,
 * or a new textInputState or inputSpans attr) or that the native side last reported, so
 * getTextInputState answers at once.
 */
class GenerationAutoHeightTextAreaView : DeclarativeBaseView<TextAreaAttr, GenerationTextAreaEvent>() {
    private var textState = TextInputState("")
    private var givenState: TextInputState? = null
    private var givenSpansText: String? = null

    override fun createAttr() = TextAreaAttr()

    override fun createEvent() = GenerationTextAreaEvent().apply {
        setNativeTextInputStateCallback { textState = it }
    }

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

    fun getTextInputState(callback: (TextInputState) -> Unit) {
        callback(textState)
    }

    override fun attrDidChange() {
        // An attr the page sets again unchanged gives the field nothing new.
        val state = attr.getProp("textInputState") as? TextInputState
        if (state != null && state != givenState) {
            givenState = state
            textState = state
        }
        val spansText = (attr.getProp("inputSpans") as? InputSpans)?.spans?.joinToString("") { it.getProp("text") as? String ?: "" }
        if (spansText != null && spansText != givenSpansText) {
            givenSpansText = spansText
            if (spansText != textState.text) textState = TextInputState(spansText)
        }
    }

    /** The width of [text] on one line at the prompt's 15 font size (estimated: nothing is laid out). */
    fun measureTextWidth(text: String): Float = generationEstimatedTextWidth(text, 15f)

    /** The height of [text] wrapped at [width], one prompt line height per line. */
    fun measureTextHeight(text: String, width: Float): Float {
        if (text.isEmpty() || width <= 0f) return 0f
        val lines = text.split("\n").sumOf { line -> ceil(measureTextWidth(line) / width).toInt().coerceAtLeast(1) }
        return lines * generationPromptInputLineHeight()
    }
}
