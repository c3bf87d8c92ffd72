// Stand-in for ReadMoreTextView (com.webtoonscorp.android.readmore, served by no registry), written
// from the app's calls (KRInlineExpandableTextView). Collapsed, a text longer than readMoreMaxLines
// lines is cut to them and ends with the read-more action; expanded, it shows whole, followed by the
// read-less action. With the toggle area on "more", a tap on the action goes first to the toggle
// click listener (true: it handled the tap), else toggles; each change of state reaches the state
// change listener.
package com.webtoonscorp.android.readmore

import android.content.Context
import android.content.res.ColorStateList
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.StaticLayout
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.AbsoluteSizeSpan
import android.text.style.ClickableSpan
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatTextView

class ReadMoreTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatTextView(context, attrs) {

    private var fullText: CharSequence? = null
    private var rendering = false
    private var readMoreText: CharSequence = "more"
    private var readLessText: CharSequence = "less"
    private var readMoreOverflowClip = false
    private var moreColor: ColorStateList? = null
    private var lessColor: ColorStateList? = null
    private var moreSizePx = 0
    private var lessSizePx = 0
    private var moreUnderline = false
    private var lessUnderline = false
    private var maxLinesCollapsed = 2
    private var actionSpacingPx = 0
    private var alwaysShowAction = false
    private var toggleOnMore = false
    private var expanded = false
    private var toggleClickListener: ((View) -> Boolean)? = null
    private var stateChangeListener: ((Boolean) -> Unit)? = null

    /** True when the text, at the current width, needs more lines than readMoreMaxLines. */
    var isExpandable = false
        private set

    fun setToggleAreaToNone() { toggleOnMore = false; render() }
    fun setToggleAreaToMore() { toggleOnMore = true; render() }
    fun setReadMoreText(text: CharSequence) { readMoreText = text; render() }
    fun setReadLessText(text: CharSequence) { readLessText = text; render() }
    fun setReadMoreOverflowClip(clip: Boolean) { readMoreOverflowClip = clip; render() }
    fun setReadMoreTextColor(color: ColorStateList) { moreColor = color; render() }
    fun setReadLessTextColor(color: ColorStateList) { lessColor = color; render() }
    fun setReadMoreTextSizePx(px: Int) { moreSizePx = px; render() }
    fun setReadLessTextSizePx(px: Int) { lessSizePx = px; render() }
    fun setReadMoreTextUnderline(underline: Boolean) { moreUnderline = underline; render() }
    fun setReadLessTextUnderline(underline: Boolean) { lessUnderline = underline; render() }
    fun setReadMoreMaxLines(lines: Int) { maxLinesCollapsed = lines; render() }
    fun setActionTextSpacingPx(px: Int) { actionSpacingPx = px; render() }
    fun setAlwaysShowAction(always: Boolean) { alwaysShowAction = always; render() }

    fun setOnToggleClickListener(listener: (View) -> Boolean) { toggleClickListener = listener }
    fun setOnStateChangeListener(listener: (Boolean) -> Unit) { stateChangeListener = listener }

    fun setExpanded(expanded: Boolean) {
        if (this.expanded == expanded) return
        this.expanded = expanded
        render()
        stateChangeListener?.invoke(expanded)
    }

    fun toggle() = setExpanded(!expanded)

    override fun setText(text: CharSequence?, type: BufferType?) {
        if (!rendering) fullText = text
        super.setText(text, type)
        if (!rendering) render()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        post { render() }
    }

    private fun layoutOf(text: CharSequence, width: Int): StaticLayout =
        StaticLayout.Builder.obtain(text, 0, text.length, paint, width)
            .setIncludePad(includeFontPadding)
            .setLineSpacing(lineSpacingExtra, lineSpacingMultiplier)
            .build()

    private fun render() {
        val text = fullText ?: return
        val width = width - compoundPaddingLeft - compoundPaddingRight
        if (width <= 0) return
        isExpandable = layoutOf(text, width).lineCount > maxLinesCollapsed
        val shown = SpannableStringBuilder()
        if (!expanded && isExpandable) {
            val action = action(readMoreText, moreColor, moreSizePx, moreUnderline)
            val ellipsis = if (readMoreOverflowClip) "" else "\u2026"
            var end = layoutOf(text, width).getLineEnd(maxLinesCollapsed - 1)
            while (end > 0) {
                val candidate = SpannableStringBuilder(text.subSequence(0, end).trimEnd()).append(ellipsis).append(action)
                if (layoutOf(candidate, width).lineCount <= maxLinesCollapsed) break
                end--
            }
            shown.append(text.subSequence(0, end).trimEnd()).append(ellipsis).append(action)
        } else {
            shown.append(text)
            if (expanded && (isExpandable || alwaysShowAction)) shown.append(action(readLessText, lessColor, lessSizePx, lessUnderline))
        }
        movementMethod = if (toggleOnMore) LinkMovementMethod.getInstance() else null
        rendering = true
        super.setText(shown, BufferType.SPANNABLE)
        rendering = false
    }

    private fun action(label: CharSequence, color: ColorStateList?, sizePx: Int, underline: Boolean): CharSequence {
        val spacing = if (actionSpacingPx > 0) " " else ""
        val action = SpannableStringBuilder(spacing).append(label)
        if (sizePx > 0) action.setSpan(AbsoluteSizeSpan(sizePx), 0, action.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        action.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                if (!toggleOnMore) return
                if (toggleClickListener?.invoke(this@ReadMoreTextView) != true) toggle()
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.color = color?.getColorForState(drawableState, ds.color) ?: ds.color
                ds.isUnderlineText = underline
            }
        }, spacing.length, action.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return action
    }
}
