/*
 * Wraps a ReadMoreTextView as a Kuikly native view that collapses text to a set number of lines
 * with an inline expand or collapse action. Most props update a field and then call syncViewState,
 * which pushes the whole field set onto the inner view at once under the applyingState flag, so
 * the state listener does not report programmatic changes as user toggles. After each layout and
 * after each sync, the current line count picks the text gravity, and whether the text can expand
 * is reported to the "expandableChange" callback. With manualToggle on, this view intercepts
 * touches and action taps are passed to the "toggle" callback; the "toggle" method flips the state
 * from code.
 */
package com.miravik.kuikly.view

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.widget.FrameLayout

import androidx.core.widget.TextViewCompat

import com.tencent.kuikly.core.render.android.expand.component.KRView
import com.webtoonscorp.android.readmore.ReadMoreTextView

class KRInlineExpandableTextView(context: Context) : KRView(context) {

    /**
     * The toggle-area calls are repeated in syncViewState, so any change here must be mirrored
     * there.
     */
    private val readMoreTextView = ReadMoreTextView(context).apply {
        includeFontPadding = false
        highlightColor = Color.TRANSPARENT
        setToggleAreaToNone()
        setToggleAreaToMore()
        gravity = Gravity.BOTTOM or Gravity.START
        layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ).apply {
            gravity = Gravity.CENTER_VERTICAL or Gravity.START
        }
    }

    private var text: String = ""
    private var expanded: Boolean = false
    private var manualToggle: Boolean = false
    private var singleLineHorizontalCenter: Boolean = false
    private var singleLineVerticalCenter: Boolean = false
    /**
     * Defaults are 2 collapsed lines, 15sp text, 24dp line height and 8dp before the action; the
     * action color is white at 153/255 alpha, about 60 percent.
     */
    private var collapsedLines: Int = 2
    private var expandText: String = "展开"
    private var collapseText: String = "收起"
    private var alwaysShowAction: Boolean = true
    private var fontSizeSp: Float = 15f
    private var lineHeightDp: Float = 24f
    private var actionSpacingDp: Float = 8f
    private var textColor: Int = Color.WHITE
    private var actionColor: Int = Color.argb(153, 255, 255, 255)
    private var showEllipsis: Boolean = true

    /**
     * True only while syncViewState runs its body; the block it posts runs after the flag is
     * reset.
     */
    private var applyingState: Boolean = false
    /**
     * Null means nothing has been reported yet, so the next check always fires.
     */
    private var lastReportedExpandable: Boolean? = null
    private var onToggleCallback: ((Any?) -> Any?)? = null
    private var onExpandableChangeCallback: ((Any?) -> Any?)? = null

    init {
        addView(readMoreTextView)
        // With manualToggle off this returns false; with it on, the tap is passed to the toggle
        // callback and true is returned.
        readMoreTextView.setOnToggleClickListener {
            if (!manualToggle) {
                return@setOnToggleClickListener false
            }
            onToggleCallback?.invoke(it)
            true
        }
        // User-driven changes are copied into expanded so the next syncViewState does not push the
        // old state back; changes raised by setExpanded during a sync are skipped.
        readMoreTextView.setOnStateChangeListener {
            if (!applyingState) {
                expanded = it
                onToggleCallback?.invoke(it)
            }
        }
        syncViewState()
    }

    override fun setProp(propKey: String, propValue: Any): Boolean {
        when (propKey) {
            "text" -> {
                text = propValue.toString()
                syncViewState()
                return true
            }

            "expanded" -> {
                expanded = toBooleanValue(propValue, expanded)
                syncViewState()
                return true
            }

            "toggle" -> {
                // A value that is not a function leaves the callback null.
                onToggleCallback = propValue as? ((Any?) -> Any?)
                return true
            }

            "expandableChange" -> {
                onExpandableChangeCallback = propValue as? ((Any?) -> Any?)
                // Resetting the last value and posting a forced report gives a newly attached
                // callback the current expandable state after pending layout.
                lastReportedExpandable = null
                post { reportExpandableIfNeeded(force = true) }
                return true
            }

            "manualToggle" -> {
                manualToggle = toBooleanValue(propValue, manualToggle)
                return true
            }

            "singleLineHorizontalCenter" -> {
                singleLineHorizontalCenter = toBooleanValue(propValue, singleLineHorizontalCenter)
                applyLineAwareTextGravity()
                return true
            }

            "singleLineVerticalCenter" -> {
                singleLineVerticalCenter = toBooleanValue(propValue, singleLineVerticalCenter)
                applyLineAwareTextGravity()
                return true
            }

            "collapsedLines" -> {
                // Values below 1 become 1, and unparsable values keep the previous count.
                collapsedLines = toIntValue(propValue, collapsedLines).coerceAtLeast(1)
                syncViewState()
                return true
            }

            "expandText" -> {
                expandText = propValue.toString()
                syncViewState()
                return true
            }

            "collapseText" -> {
                collapseText = propValue.toString()
                syncViewState()
                return true
            }

            "alwaysShowAction" -> {
                alwaysShowAction = toBooleanValue(propValue, alwaysShowAction)
                syncViewState()
                return true
            }

            "fontSize" -> {
                fontSizeSp = toFloatValue(propValue, fontSizeSp)
                syncViewState()
                return true
            }

            "lineHeight" -> {
                lineHeightDp = toFloatValue(propValue, lineHeightDp)
                syncViewState()
                return true
            }

            "actionSpacing" -> {
                actionSpacingDp = toFloatValue(propValue, actionSpacingDp)
                syncViewState()
                return true
            }

            "textColor" -> {
                textColor = toKuiklyColor(propValue, textColor)
                syncViewState()
                return true
            }

            "actionColor" -> {
                actionColor = toKuiklyColor(propValue, actionColor)
                syncViewState()
                return true
            }

            "showEllipsis" -> {
                showEllipsis = toBooleanValue(propValue, showEllipsis)
                syncViewState()
                return true
            }

            else -> return super.setProp(propKey, propValue)
        }
    }

    override fun call(method: String, param: String?, callback: ((Any?) -> Any?)?): Any? {
        return when (method) {
            "toggle" -> {
                readMoreTextView.toggle()
                null
            }

            else -> super.call(method, param, callback)
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // While manualToggle is on, this container takes every gesture before the inner text view
        // sees it.
        return manualToggle || super.onInterceptTouchEvent(ev)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Line count is only known after layout, so gravity is recomputed here; assignment is
        // skipped when the value is unchanged.
        applyLineAwareTextGravity()
        reportExpandableIfNeeded()
    }

    override fun onDestroy() {
        onToggleCallback = null
        onExpandableChangeCallback = null
        super.onDestroy()
    }

    /**
     * Pushes every field on each call, even when only one prop changed, so the inner view always
     * matches the stored fields.
     */
    private fun syncViewState() {
        applyingState = true
        // The action labels get the same size as the body text, set in pixels from the same sp
        // value; at a scaled density of 2, 15sp gives 30px.
        val fontSizePx = spToPx(fontSizeSp)
        readMoreTextView.setToggleAreaToNone()
        readMoreTextView.setToggleAreaToMore()
        readMoreTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizeSp)
        TextViewCompat.setLineHeight(readMoreTextView, dpToPx(lineHeightDp))
        readMoreTextView.setTextColor(textColor)
        readMoreTextView.setReadMoreText(expandText)
        readMoreTextView.setReadLessText(collapseText)
        // Clipping is the inverse of showEllipsis.
        readMoreTextView.setReadMoreOverflowClip(!showEllipsis)
        readMoreTextView.setReadMoreTextColor(ColorStateList.valueOf(actionColor))
        readMoreTextView.setReadLessTextColor(ColorStateList.valueOf(actionColor))
        readMoreTextView.setReadMoreTextSizePx(fontSizePx)
        readMoreTextView.setReadLessTextSizePx(fontSizePx)
        readMoreTextView.setReadMoreTextUnderline(false)
        readMoreTextView.setReadLessTextUnderline(false)
        readMoreTextView.setReadMoreMaxLines(collapsedLines)
        readMoreTextView.setActionTextSpacingPx(dpToPx(actionSpacingDp))
        readMoreTextView.setAlwaysShowAction(alwaysShowAction)
        readMoreTextView.setText(text)
        readMoreTextView.setExpanded(expanded)
        readMoreTextView.post {
            applyLineAwareTextGravity()
            reportExpandableIfNeeded(force = true)
        }
        applyingState = false
    }

    private fun applyLineAwareTextGravity() {
        // Before the first layout there is no Layout, and the fallback count of 0 is treated as a
        // single line.
        val lineCount = readMoreTextView.layout?.lineCount ?: readMoreTextView.lineCount
        // Only single-line text follows the centering props, defaulting to bottom-start;
        // multi-line text is always vertically centered and start-aligned.
        val nextGravity = if (lineCount <= 1) {
            val horizontal = if (singleLineHorizontalCenter) Gravity.CENTER_HORIZONTAL else Gravity.START
            val vertical = if (singleLineVerticalCenter) Gravity.CENTER_VERTICAL else Gravity.BOTTOM
            horizontal or vertical
        } else {
            Gravity.CENTER_VERTICAL or Gravity.START
        }
        if (readMoreTextView.gravity != nextGravity) {
            readMoreTextView.gravity = nextGravity
        }
    }

    private fun reportExpandableIfNeeded(force: Boolean = false) {
        val expandable = readMoreTextView.isExpandable
        // A forced call reports even an unchanged value; otherwise only a change from the last
        // report is sent.
        if (force || lastReportedExpandable != expandable) {
            lastReportedExpandable = expandable
            onExpandableChangeCallback?.invoke(expandable)
        }
    }

    /**
     * Numbers count as true when nonzero, and strings must be exactly "true" or "false" or an
     * integer; "TRUE" or "yes" fall back to the previous value.
     */
    private fun toBooleanValue(value: Any, default: Boolean): Boolean {
        return when (value) {
            is Boolean -> value
            is Number -> value.toInt() != 0
            else -> value.toString().toBooleanStrictOrNull() ?: value.toString().toIntOrNull()?.let { it != 0 } ?: default
        }
    }

    /**
     * Numbers are truncated, so 2.7 becomes 2.
     */
    private fun toIntValue(value: Any, default: Int): Int {
        return when (value) {
            is Number -> value.toInt()
            else -> value.toString().toIntOrNull() ?: default
        }
    }

    private fun toFloatValue(value: Any, default: Float): Float {
        return when (value) {
            is Number -> value.toFloat()
            else -> value.toString().toFloatOrNull() ?: default
        }
    }

    /**
     * Expects an ARGB value as a number or a decimal string; 4294967295 keeps its low 32 bits as
     * -1, opaque white, while text such as "#fff" keeps the previous color.
     */
    private fun toKuiklyColor(value: Any, default: Int): Int {
        val longValue = when (value) {
            is Number -> value.toLong()
            else -> value.toString().toLongOrNull() ?: return default
        }
        return longValue.toInt()
    }

    /**
     * The result is truncated toward zero, so a fractional pixel size is dropped rather than
     * rounded.
     */
    private fun spToPx(value: Float): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, resources.displayMetrics).toInt()
    }

    private fun dpToPx(value: Float): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.displayMetrics).toInt()
    }

    companion object
}
