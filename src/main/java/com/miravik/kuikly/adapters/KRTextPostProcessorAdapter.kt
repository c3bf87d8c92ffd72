/*
 * Turns prompt-input text, in which tags are hidden as runs of zero-width characters, into inline
 * chip graphics for a Kuikly text view, and passes taps on those chips back to the host.
 * onTextPostProcess finds each tag with TAG_PATTERN and decodes its payload into a PromptTag. It
 * then covers the tag's characters with a CenteredPromptTagSpan that draws a PromptTagDrawable,
 * colors the fixed hint phrases, and gives every uncovered run a fallback color.
 * PromptTagTextAreaPropHandler takes view props and attaches one PromptTagTouchHandler per
 * EditText; that handler hit-tests the spans and calls the registered callback with the tag's kind
 * and title. Handlers live in a shared weak map and are detached once neither a callback nor
 * outer-scroll ownership is set, and decoded icons are cached by asset name in a shared map.
 */
package com.miravik.kuikly.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.Layout
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.DynamicDrawableSpan
import android.text.style.ForegroundColorSpan
import android.view.MotionEvent
import android.view.View
import android.widget.EditText

import com.tencent.kuikly.core.render.android.IKuiklyRenderContext
import com.tencent.kuikly.core.render.android.adapter.IKRTextPostProcessorAdapter
import com.tencent.kuikly.core.render.android.adapter.TextPostProcessorInput
import com.tencent.kuikly.core.render.android.adapter.TextPostProcessorOutput
import com.tencent.kuikly.core.render.android.export.IKuiklyRenderViewExport
import com.tencent.kuikly.core.render.android.export.IKuiklyRenderViewPropExternalHandler

import java.lang.ref.WeakReference
import java.util.WeakHashMap
import kotlin.math.ceil
import kotlin.math.max

class KRTextPostProcessorAdapter(context: Context) : IKRTextPostProcessorAdapter {
    
    /**
     * Kept as the application context because every PromptTagDrawable created here holds it for
     * asset loading, so no short-lived context is retained.
     */
    private val appContext = context.applicationContext
    
    override fun onTextPostProcess(context: IKuiklyRenderContext?, inputParams: TextPostProcessorInput): TextPostProcessorOutput {
        val text = inputParams.sourceText.toString()
        // Text from any other processor, or text without the tag prefix, is passed back unchanged
        // with no copy and no spans.
        if (inputParams.processor != PROMPT_INPUT || !text.contains(TAG_PREFIX)) {
            return TextPostProcessorOutput(inputParams.sourceText)
        }
        
        val matches = TAG_PATTERN.findAll(text).toList()
        if (matches.isEmpty()) {
            return TextPostProcessorOutput(inputParams.sourceText)
        }
        // Spans are set on a copy of the source, and all offsets come from the plain string text;
        // they line up because both hold the same characters.
        val builder = SpannableStringBuilder(inputParams.sourceText)
        for (match in matches) {
            val payload = match.groupValues.getOrNull(1).orEmpty()
            // A match whose payload fails to decode or has too few fields gets no chip. It is
            // still passed to applyFallbackTextColor below, so its characters are excluded from
            // the fallback color too.
            val tag = PromptTag.parse(payload) ?: continue
            val drawable = PromptTagDrawable(appContext, tag)
            // The bounds must be set before the span is used, because CenteredPromptTagSpan reads
            // its width and height only from the drawable's bounds.
            drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
            // The span covers the whole match; the range end is inclusive, so last + 1 gives the
            // exclusive end that setSpan expects.
            builder.setSpan(
                CenteredPromptTagSpan(drawable, tag, match.value),
                match.range.first,
                match.range.last + 1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
        }
        // Hint colors are applied first so that the fallback pass below treats the hint runs as
        // already colored and leaves them alone.
        applyPromptHintTextColor(builder, text)
        applyFallbackTextColor(builder, matches)
        return TextPostProcessorOutput(builder)
    }

    /**
     * Same as the interface method, with no render context.
     */
    fun onTextPostProcess(inputParams: TextPostProcessorInput): TextPostProcessorOutput {
        return onTextPostProcess(null, inputParams)
    }

    /**
     * Splits the text into the gaps between matches. For length 10 with one match covering 3..5,
     * the segments are [0, 3) and [6, 10); an empty gap such as two adjacent matches is skipped by
     * the start >= end check.
     */
    private fun applyFallbackTextColor(builder: SpannableStringBuilder, matches: List<MatchResult>) {
        var segmentStart = 0
        for (match in matches) {
            applyFallbackTextColor(builder, segmentStart, match.range.first)
            segmentStart = match.range.last + 1
        }
        applyFallbackTextColor(builder, segmentStart, builder.length)
    }

    /**
     * Colors only the parts of [start, end) that no visible ForegroundColorSpan already covers.
     * For example, if a hint span covers [1, 2) inside the segment [0, 3), fallback spans go on
     * [0, 1) and [2, 3).
     */
    private fun applyFallbackTextColor(builder: SpannableStringBuilder, start: Int, end: Int) {
        if (start >= end) {
            return
        }

        var uncoveredStart = start
        // Ranges arrive sorted by start, so one forward sweep finds every gap.
        for (range in visibleForegroundRanges(builder, start, end)) {
            if (uncoveredStart < range.first) {
                setFallbackTextColor(builder, uncoveredStart, range.first)
            }
            // max keeps the sweep from moving backward when a range lies fully inside an earlier,
            // longer one.
            uncoveredStart = max(uncoveredStart, range.last + 1)
        }
        if (uncoveredStart < end) {
            setFallbackTextColor(builder, uncoveredStart, end)
        }
    }

    /**
     * Searches the plain text, so each occurrence of each hint, including repeats, gets its own
     * span; searching again from end means overlapping occurrences of one hint are not both
     * marked.
     */
    private fun applyPromptHintTextColor(builder: SpannableStringBuilder, text: String) {
        for (hint in PROMPT_HINTS) {
            var start = text.indexOf(hint)
            while (start >= 0) {
                val end = start + hint.length
                builder.setSpan(
                    ForegroundColorSpan(HINT_TEXT_COLOR),
                    start,
                    end,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
                )
                start = text.indexOf(hint, end)
            }
        }
    }

    /**
     * Returns the visible color spans that overlap [start, end), clipped to it. A span with a zero
     * alpha byte is dropped, so a fully transparent color does not count as coverage.
     */
    private fun visibleForegroundRanges(builder: SpannableStringBuilder, start: Int, end: Int): List<IntRange> {
        return builder.getSpans(start, end, ForegroundColorSpan::class.java)
            .filter { it.foregroundColor ushr 24 != 0 }
            .map { span ->
                val spanStart = builder.getSpanStart(span).coerceAtLeast(start)
                // The clipped range is half-open, so a span on [4, 7) becomes 4..6; an IntRange
                // whose first is greater than last is empty and is filtered out.
                val spanEnd = builder.getSpanEnd(span).coerceAtMost(end)
                spanStart until spanEnd
            }
            .filter { it.first <= it.last }
            .sortedWith(compareBy<IntRange> { it.first }.thenBy { it.last })
    }

    private fun setFallbackTextColor(builder: SpannableStringBuilder, start: Int, end: Int) {
        if (start >= end) {
            return
        }
        builder.setSpan(
            ForegroundColorSpan(FALLBACK_BODY_TEXT_COLOR),
            start,
            end,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
        )
    }
    
    /**
     * Draws a chip in place of the tag's characters. The span reports the drawable's width as its
     * own size and keeps the tag and the matched source text for hit-testing and click reporting.
     */
    private class CenteredPromptTagSpan(
        private val promptTagDrawable: Drawable,
        val tag: PromptTag,
        val originText: String,
    ) : DynamicDrawableSpan() {
        override fun getDrawable(): Drawable = promptTagDrawable

        /**
         * The width comes only from the drawable's bounds. The line metrics are taken from the
         * paint, not from the chip's height, so a chip taller than the font does not make its line
         * taller.
         */
        override fun getSize(
            paint: Paint,
            text: CharSequence?,
            start: Int,
            end: Int,
            fm: Paint.FontMetricsInt?,
        ): Int {
            val drawable = promptTagDrawable
            val bounds = drawable.bounds
            fm?.let {
                val paintFm = paint.fontMetricsInt
                // Keep the font's line metrics, with the ascent pulled in by one pixel
                val ascent = -((-paintFm.ascent) - 1f).coerceAtLeast(0f).toInt()
                // With a font ascent of -30, the chain gives 30 - 1 = 29 and the final value is
                // -29; an ascent of 0 stays 0 because the value is held at zero or above before it
                // is negated.
                it.ascent = ascent
                it.descent = paintFm.descent
                it.top = ascent
                it.bottom = paintFm.descent
            }
            return bounds.width()
        }

        override fun draw(
            canvas: Canvas,
            text: CharSequence?,
            start: Int,
            end: Int,
            x: Float,
            top: Int,
            y: Int,
            bottom: Int,
            paint: Paint,
        ) {
            val bounds = promptTagDrawable.bounds
            // Centers the chip vertically in the line box. For top 0, bottom 60 and a chip height
            // of 48, dy is 6.
            val dy = top + (bottom - top - bounds.height()) / 2f
            // The save and restore pair undoes the translate so the canvas is unchanged for the
            // spans drawn after this one.
            canvas.save()
            canvas.translate(x, dy)
            promptTagDrawable.draw(canvas)
            canvas.restore()
        }
    }
    
    /**
     * One decoded tag. A null iconAsset means no icon slot, and showsDropdown adds a trailing
     * arrow slot.
     */
    private data class PromptTag(
        val kind: String,
        val title: String,
        val iconAsset: String?,
        val showsDropdown: Boolean,
    ) {
        val isSkill: Boolean
            get() = kind == TAG_KIND_SKILL

        companion object {
            // Payload fields: kind|title|icon|dropdown flag
            fun parse(payload: String): PromptTag? {
                // The payload is split after decoding and before decodeField, so a field can hold
                // an escaped pipe such as %7C without breaking the split.
                val raw = decodeZeroWidthPayload(payload) ?: return null
                val parts = raw.split("|")
                // Any fields after the fourth are ignored.
                if (parts.size < 4) {
                    return null
                }
                val title = decodeField(parts[1])
                // The value none or a blank field means no icon.
                val icon = decodeField(parts[2]).takeUnless { it == TAG_NO_ICON || it.isBlank() }
                // kind is used as given, without decodeField, and the dropdown flag is true only
                // for the exact text 1.
                return PromptTag(
                    kind = parts[0],
                    title = title,
                    iconAsset = icon,
                    showsDropdown = parts[3] == "1",
                )
            }
        }
    }
    
    /**
     * Paints one chip: a rounded background, an optional icon, the title and an optional dropdown
     * arrow. All sizes are converted from dp once, at construction, from the context's display
     * density.
     */
    private class PromptTagDrawable(
        private val context: Context,
        private val tag: PromptTag,
    ) : Drawable() {
        private val density = context.resources.displayMetrics.density
        private val radiusPx = dp(TAG_RADIUS_DP).toFloat()
        private val iconSizePx = dp(TAG_ICON_SIZE_DP)
        private val horizontalPaddingPx = dp(TAG_HORIZONTAL_PADDING_DP).toFloat()
        private val iconGapPx = dp(TAG_ICON_GAP_DP).toFloat()
        private val iconVerticalPaddingPx = dp(TAG_ICON_VERTICAL_PADDING_DP)
        private val textVerticalPaddingPx = dp(TAG_TEXT_VERTICAL_PADDING_DP)
        private val textLineHeightPx = dp(TAG_TEXT_LINE_HEIGHT_DP)
        private val backgroundPaint =
            android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
                this.color = TAG_BACKGROUND_COLOR
                style = android.graphics.Paint.Style.FILL
            }
        private val textPaint =
            android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
                this.color = TAG_TEXT_COLOR
                textSize = dp(TAG_TEXT_SIZE_DP).toFloat()
                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            }
        private val arrowPaint =
            android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
                this.color = TAG_TEXT_COLOR
                style = android.graphics.Paint.Style.STROKE
                strokeWidth = dp(1.4f).toFloat()
                strokeCap = android.graphics.Paint.Cap.ROUND
                strokeJoin = android.graphics.Paint.Join.ROUND
            }
        private val bitmapPaint =
            android.graphics.Paint(
                android.graphics.Paint.ANTI_ALIAS_FLAG or android.graphics.Paint.FILTER_BITMAP_FLAG,
            )
        /**
         * The title is measured once and rounded up, and calculateWidth and the skill gradient
         * both use this value.
         */
        private val textWidthPx = ceil(textPaint.measureText(tag.title).toDouble()).toInt()

        /**
         * Content is laid out left to right from the left padding and centered on the vertical
         * middle of the bounds.
         */
        override fun draw(canvas: Canvas) {
            val rect = bounds
            val rectF = android.graphics.RectF(rect)
            canvas.drawRoundRect(rectF, radiusPx, radiusPx, backgroundPaint)

            var contentX = rect.left + horizontalPaddingPx
            val centerY = rect.exactCenterY()
            // The bitmap is fetched from the shared cache on every draw, so only the first draw of
            // a given asset opens and decodes it.
            val bitmap = tag.iconAsset?.let { iconBitmap(context, it) }
            if (bitmap != null) {
                val iconTop = centerY - iconSizePx / 2f
                val iconRect = android.graphics.RectF(
                    contentX,
                    iconTop,
                    contentX + iconSizePx,
                    iconTop + iconSizePx,
                )
                canvas.drawBitmap(bitmap, null, iconRect, bitmapPaint)
                // Moves the title past the icon and the gap, which matches the space
                // calculateWidth adds for an icon.
                contentX += iconSizePx + iconGapPx
            }

            drawTitle(canvas, contentX, centerY)
            if (tag.showsDropdown) {
                drawDropdownArrow(canvas, rect)
            }
        }

        /**
         * Alpha and color filter reach the background, text and arrow paints but not bitmapPaint.
         */
        override fun setAlpha(alpha: Int) {
            backgroundPaint.alpha = alpha
            textPaint.alpha = alpha
            arrowPaint.alpha = alpha
        }

        override fun setColorFilter(colorFilter: android.graphics.ColorFilter?) {
            backgroundPaint.colorFilter = colorFilter
            textPaint.colorFilter = colorFilter
            arrowPaint.colorFilter = colorFilter
        }

        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

        /**
         * Width and height are recomputed on each call from values fixed at construction, so they
         * stay the same for the chip's whole lifetime.
         */
        override fun getIntrinsicWidth(): Int = calculateWidth()

        override fun getIntrinsicHeight(): Int = calculateHeight()

        private fun drawTitle(canvas: Canvas, x: Float, centerY: Float) {
            // Places the baseline so the text's ascent-to-descent box is centered. For an ascent
            // of -28 and a descent of 8, the baseline is 10 px below centerY.
            val baseline = centerY - (textPaint.descent() + textPaint.ascent()) / 2f
            if (tag.isSkill) {
                // A skill title gets a horizontal gradient that spans exactly the measured title
                // width, starting at its left edge.
                textPaint.shader = android.graphics.LinearGradient(
                    x,
                    0f,
                    x + textWidthPx,
                    0f,
                    TAG_SKILL_TEXT_GRADIENT_START,
                    TAG_SKILL_TEXT_GRADIENT_END,
                    android.graphics.Shader.TileMode.CLAMP,
                )
            } else {
                textPaint.shader = null
                textPaint.color = TAG_TEXT_COLOR
            }
            canvas.drawText(tag.title, x, baseline, textPaint)
            // The shader is cleared after drawing so the shared textPaint does not keep the
            // gradient.
            textPaint.shader = null
        }

        private fun drawDropdownArrow(canvas: Canvas, rect: Rect) {
            // The arrow is centered in the last icon-sized slot before the right padding, which is
            // the slot calculateWidth reserves when showsDropdown is set.
            val cx = rect.right - horizontalPaddingPx - iconSizePx / 2f
            val cy = rect.exactCenterY() + dp(1f)
            val arrowHalfWidth = dp(3.5f).toFloat()
            val arrowHeight = dp(2f).toFloat()
            // A V shape: from the upper left, down to the lower center, then up to the upper
            // right, drawn with the round-capped stroke paint.
            val path =
                android.graphics.Path().apply {
                    moveTo(cx - arrowHalfWidth, cy - arrowHeight)
                    lineTo(cx, cy + arrowHeight)
                    lineTo(cx + arrowHalfWidth, cy - arrowHeight)
                }
            canvas.drawPath(path, arrowPaint)
        }

        /**
         * Rounds to the nearest pixel, with halves rounding up. At density 2.625, 1.4 dp gives
         * 3.675 + 0.5 and truncates to 4.
         */
        private fun dp(value: Float): Int = (value * density + 0.5f).toInt()

        /**
         * At density 2, a 100 px title gives 12 + 12 + 100 = 124; an icon adds 36 + 8, and a
         * dropdown adds 8 + 36, for 212. The result is never below 1.
         */
        private fun calculateWidth(): Int {
            var width = horizontalPaddingPx * 2 + textWidthPx
            if (tag.iconAsset != null) {
                width += iconSizePx + iconGapPx
            }
            if (tag.showsDropdown) {
                width += iconGapPx + iconSizePx
            }
            return ceil(width.toDouble()).toInt().coerceAtLeast(1)
        }

        /**
         * At density 2, both options give 48: 36 + 2 * 6 for the icon and 44 + 2 * 2 for the text
         * line.
         */
        private fun calculateHeight(): Int =
            maxOf(
                iconSizePx + iconVerticalPaddingPx * 2,
                textLineHeightPx + textVerticalPaddingPx * 2,
            )
    }
    
    /**
     * Applies the two prop keys only to views that are EditText. It returns false for other views
     * and for unknown keys, so those are left to other handlers.
     */
    object PromptTagTextAreaPropHandler : IKuiklyRenderViewPropExternalHandler {
        override fun setViewExternalProp(
            renderViewExport: IKuiklyRenderViewExport,
            propKey: String,
            propValue: Any,
        ): Boolean {
            val editText = renderViewExport.view() as? EditText ?: return false
            return when (propKey) {
                PROMPT_TAG_CLICK_EVENT -> {
                    // A value that is not a function of the expected shape makes the call return
                    // false, and no handler is installed.
                    val callback =
                        propValue as? ((Map<String, String>) -> Unit)
                            ?: return false
                    PromptTagTouchHandler.install(editText).promptTagClickCallback = callback
                    true
                }
                PROMPT_OUTER_SCROLL_OWNER -> {
                    // install creates the handler if needed, so setting either prop attaches the
                    // touch listener.
                    PromptTagTouchHandler.install(editText).outerScrollOwner = asBoolean(propValue)
                    true
                }
                else -> false
            }
        }

        /**
         * Each reset clears only its own prop; the handler is detached only when the other prop is
         * also unset.
         */
        override fun resetViewExternalProp(
            renderViewExport: IKuiklyRenderViewExport,
            propKey: String,
        ): Boolean {
            val editText = renderViewExport.view() as? EditText ?: return false
            return when (propKey) {
                PROMPT_TAG_CLICK_EVENT -> {
                    PromptTagTouchHandler.get(editText)?.promptTagClickCallback = null
                    PromptTagTouchHandler.uninstallIfIdle(editText)
                    true
                }
                PROMPT_OUTER_SCROLL_OWNER -> {
                    PromptTagTouchHandler.get(editText)?.outerScrollOwner = false
                    PromptTagTouchHandler.uninstallIfIdle(editText)
                    true
                }
                else -> false
            }
        }

        /**
         * Converts loosely typed prop values. For example 2 and TRUE give true, while 0, yes and
         * null-like values give false.
         */
        private fun asBoolean(value: Any): Boolean =
            when (value) {
                is Boolean -> value
                is Number -> value.toInt() != 0
                is String -> value == "1" || value.equals("true", ignoreCase = true)
                else -> false
            }
    }

    /**
     * Touch listener that claims gestures starting on a prompt tag and, when the outer container
     * owns scrolling, keeps the EditText from holding on to vertical drags.
     */
    private class PromptTagTouchHandler(
        private val editText: EditText,
    ) : View.OnTouchListener {
        var promptTagClickCallback: ((Map<String, String>) -> Unit)? = null
        /**
         * Setting true hides the scrollbar, turns off overscroll and resets scrolling at once;
         * setting false restores the scrollbar and overscroll when content scrolls.
         */
        var outerScrollOwner: Boolean = false
            set(value) {
                field = value
                editText.isVerticalScrollBarEnabled = !value
                editText.overScrollMode =
                    if (value) {
                        View.OVER_SCROLL_NEVER
                    } else {
                        View.OVER_SCROLL_IF_CONTENT_SCROLLS
                    }
                if (value) {
                    allowParentScroll()
                }
            }
        /**
         * The tag pressed by the current gesture, or null when the gesture did not start on a tag.
         */
        private var activeSpan: CenteredPromptTagSpan? = null

        @SuppressLint("ClickableViewAccessibility")
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            val callback = promptTagClickCallback
            when (event.actionMasked) {
                // A tag is searched for only when a click callback is set. Returning false lets
                // the EditText handle the touch normally, for example to place the cursor.
                MotionEvent.ACTION_DOWN -> {
                    val span = if (callback != null) findPromptTagSpanAt(event) else null
                    if (span != null) {
                        activeSpan = span
                        // Stops ancestors from taking the gesture, so a small drag while pressing
                        // a tag is not turned into a parent scroll.
                        editText.parent?.requestDisallowInterceptTouchEvent(true)
                        return true
                    }
                    activeSpan = null
                    if (outerScrollOwner) {
                        allowParentScroll()
                    }
                    return false
                }

                MotionEvent.ACTION_UP -> {
                    val span = activeSpan
                    // If the callback was cleared during the gesture, this branch is skipped and
                    // the release falls through to the plain path.
                    if (span != null && callback != null) {
                        activeSpan = null
                        editText.parent?.requestDisallowInterceptTouchEvent(false)
                        // Only a release over the same tag counts as a click
                        val upSpan = findPromptTagSpanAt(event)
                        // The press and release are matched by the tag's source text, and the
                        // callback gets the kind under the key id and the title under the key
                        // title.
                        if (upSpan?.originText == span.originText) {
                            callback(mapOf("id" to span.tag.kind, "title" to span.tag.title))
                        }
                        // The release is consumed even when it lands off the tag, so a press that
                        // began on a tag never reaches the EditText as a tap.
                        return true
                    }
                    if (outerScrollOwner) {
                        allowParentScroll()
                    }
                    return false
                }

                // Moves are consumed for the whole life of a tag press.
                MotionEvent.ACTION_MOVE -> {
                    if (activeSpan != null) {
                        return true
                    }
                    if (outerScrollOwner) {
                        allowParentScroll()
                    }
                    return false
                }

                // A cancelled tag press ends without a click and gives interception back to the
                // parent.
                MotionEvent.ACTION_CANCEL -> {
                    if (activeSpan == null) {
                        if (outerScrollOwner) {
                            allowParentScroll()
                        }
                        return false
                    }
                    activeSpan = null
                    editText.parent?.requestDisallowInterceptTouchEvent(false)
                    return true
                }
            }
            return false
        }

        /**
         * Scrolls the EditText back to the top and lets the parent intercept. The release is
         * repeated in a posted task, which runs after the current event has been handled, so a
         * disallow request made later in this dispatch does not last.
         */
        private fun allowParentScroll() {
            editText.scrollTo(0, 0)
            editText.parent?.requestDisallowInterceptTouchEvent(false)
            editText.post {
                editText.parent?.requestDisallowInterceptTouchEvent(false)
            }
        }

        /**
         * Returns the first tag under the touch, or null when there is no text, no layout yet or
         * no tag span.
         */
        private fun findPromptTagSpanAt(event: MotionEvent): CenteredPromptTagSpan? {
            val text = editText.text ?: return null
            if (text.isEmpty()) {
                return null
            }
            val layout = editText.layout ?: return null
            val spans = text.getSpans(0, text.length, CenteredPromptTagSpan::class.java)
            if (spans.isEmpty()) {
                return null
            }

            // Converts view coordinates to layout coordinates by removing the compound padding and
            // adding the current scroll.
            val x = event.x - editText.totalPaddingLeft + editText.scrollX
            val y = event.y - editText.totalPaddingTop + editText.scrollY
            // A 10 dp margin is added around each tag's box, so touches just outside a chip still
            // hit it.
            val slop = PROMPT_TAG_HIT_SLOP_DP * editText.resources.displayMetrics.density
            // The geometric pass is tried first, and the first span in the array that matches wins
            // when slop regions overlap.
            spans.firstOrNull { span ->
                spanContainsPoint(text, span, layout, x, y, slop)
            }?.let {
                return it
            }

            // Fall back to the character offset under the touch point
            val offset = layout.getOffsetForHorizontal(
                layout.getLineForVertical(y.toInt().coerceIn(0, layout.height)),
                x,
            )
            // The range start until end excludes end, so the offset of empty space right of a tag
            // that ends a line does not select it.
            return spans.firstOrNull { span ->
                val start = text.getSpanStart(span)
                // Spans that have been removed report -1 and are skipped by the start >= 0 check.
                val end = text.getSpanEnd(span)
                start >= 0 && end > start && offset in start until end
            }
        }

        /**
         * Tests the point against the span's box on each line it covers, widened by slop on every
         * side.
         */
        private fun spanContainsPoint(
            text: Spanned,
            span: CenteredPromptTagSpan,
            layout: Layout,
            x: Float,
            y: Float,
            slop: Float,
        ): Boolean {
            val start = text.getSpanStart(span)
            val end = text.getSpanEnd(span)
            if (start < 0 || end <= start) {
                return false
            }
            // The end line is taken from the last covered character, not from end, which could
            // fall on the next line.
            val startLine = layout.getLineForOffset(start)
            val endLine = layout.getLineForOffset((end - 1).coerceAtLeast(start))
            if (startLine > endLine) {
                return false
            }
            // A span that wraps is checked line by line: the first line starts at the span start,
            // the last ends at the span end, and lines in between use their own bounds.
            for (line in startLine..endLine) {
                val lineStart = if (line == startLine) start else layout.getLineStart(line)
                val lineEnd = if (line == endLine) end else layout.getLineEnd(line)
                val startX = layout.getPrimaryHorizontal(lineStart)
                val endX = layout.getPrimaryHorizontal(lineEnd)
                val left = minOf(startX, endX)
                val right = maxOf(startX, endX)
                // When both edges give the same x, for example 120 and 120 at a line break, the
                // box is given the chip's drawn width, so the right edge becomes 120 plus that
                // width.
                val spanRight = if (right <= left) left + span.drawable.bounds.width() else right
                val top = layout.getLineTop(line).toFloat()
                val bottom = layout.getLineBottom(line).toFloat()
                // The vertical box is the full line height, not the chip's own height.
                val insideHorizontal = x >= left - slop && x <= spanRight + slop
                val insideVertical = y >= top - slop && y <= bottom + slop
                if (insideHorizontal && insideVertical) {
                    return true
                }
            }
            return false
        }

        companion object {
            /**
             * Weak keys and weak values keep an EditText collectable after it is dropped; the
             * EditText's touch listener keeps its handler alive. There is at most one handler per
             * EditText, and install reuses it.
             */
            private val handlers = WeakHashMap<EditText, WeakReference<PromptTagTouchHandler>>()

            /**
             * Returns null when no handler was installed or the one stored here has already been
             * collected.
             */
            fun get(editText: EditText): PromptTagTouchHandler? = handlers[editText]?.get()

            /**
             * Reuses an existing handler, so repeated prop updates never stack listeners.
             */
            fun install(editText: EditText): PromptTagTouchHandler =
                get(editText) ?: PromptTagTouchHandler(editText).also {
                    editText.setOnTouchListener(it)
                    handlers[editText] = WeakReference(it)
                }

            fun uninstallIfIdle(editText: EditText) {
                val handler = get(editText) ?: return
                // A handler still holding either a callback or outer-scroll ownership stays
                // attached.
                if (handler.promptTagClickCallback != null || handler.outerScrollOwner) {
                    return
                }
                // The map entry is removed before the fields are reset, and the handler is then
                // detached as the view's touch listener.
                handlers.remove(editText)
                handler.promptTagClickCallback = null
                // Going through the setter also restores the scrollbar and overscroll mode on the
                // EditText.
                handler.outerScrollOwner = false
                handler.activeSpan = null
                editText.setOnTouchListener(null)
            }
        }
    }

    private companion object {
        const val PROMPT_INPUT = "input"
        const val PROMPT_TAG_CLICK_EVENT = "promptTagClick"
        const val PROMPT_OUTER_SCROLL_OWNER = "promptOuterScrollOwner"
        /**
         * Extra touch margin around each chip, in dp, used by findPromptTagSpanAt.
         */
        const val PROMPT_TAG_HIT_SLOP_DP = 10f
        const val PROMPT_TAG_CLICK_TITLE_KEY = "title"
        const val PROMPT_TAG_CLICK_ID_KEY = "id"
        /**
         * Every tag starts with this prefix; the cheap contains check in onTextPostProcess relies
         * on it before the regex runs.
         */
        const val TAG_PREFIX = "\u2060\u2060"
        const val TAG_SUFFIX = ""
        const val TAG_KIND_SKILL = "skill"
        const val TAG_NO_ICON = "none"
        const val TAG_TEXT_SIZE_DP = 15f
        const val TAG_TEXT_LINE_HEIGHT_DP = 22f
        const val TAG_ICON_SIZE_DP = 18f
        const val TAG_HORIZONTAL_PADDING_DP = 6f
        const val TAG_ICON_GAP_DP = 4f
        const val TAG_ICON_VERTICAL_PADDING_DP = 3f
        const val TAG_RADIUS_DP = 6f
        const val TAG_TEXT_VERTICAL_PADDING_DP = 1f
        const val TAG_BACKGROUND_COLOR = 0x1FFFFFFF
        const val TAG_TEXT_COLOR = -0x33000001
        const val TAG_SKILL_TEXT_GRADIENT_START = -0xB22
        const val TAG_SKILL_TEXT_GRADIENT_END = -0x2B3901
        const val HINT_TEXT_COLOR = 0x4DFFFFFF
        const val FALLBACK_BODY_TEXT_COLOR = -0x33000001
        const val ASSET_DIR = "common/generation/"
        /**
         * The four payload characters stand for the two-bit values 0 to 3, in this order, in
         * decodeZeroWidthPayload.
         */
        const val TAG_PAYLOAD_CHAR_0 = '\u200c'
        const val TAG_PAYLOAD_CHAR_1 = '\u200d'
        const val TAG_PAYLOAD_CHAR_2 = '\u200e'
        const val TAG_PAYLOAD_CHAR_3 = '\u200f'
        const val TAG_PAYLOAD_CHARS = "\u200c\u200d\u200e\u200f"

        /**
         * Group 1 captures the run of payload characters between the escaped prefix and suffix,
         * and onTextPostProcess reads that group as the payload.
         */
        val TAG_PATTERN = Regex("""${Regex.escape(TAG_PREFIX)}([$TAG_PAYLOAD_CHARS]+)${Regex.escape(TAG_SUFFIX)}""")
        val PROMPT_HINTS = listOf("请在此处输入营销信息或活动节点", "请在此处输入产品名称")
        /**
         * A shared map with no size limit or eviction, keyed by asset name. It also stores null
         * for assets that failed to load.
         */
        val bitmapCache = mutableMapOf<String, Bitmap?>()

        fun iconBitmap(context: Context, assetName: String): Bitmap? {
            // containsKey tells a cached failure, stored as null, apart from a name never tried,
            // so a missing asset is opened only once.
            if (bitmapCache.containsKey(assetName)) {
                return bitmapCache[assetName]
            }
            // Any failure to open or decode the asset becomes null instead of an exception.
            val bitmap = runCatching {
                context.assets.open("$ASSET_DIR$assetName").use { BitmapFactory.decodeStream(it) }
            }.getOrNull()
            bitmapCache[assetName] = bitmap
            return bitmap
        }

        // Decodes %XX hex escapes into single chars
        fun decodeField(field: String): String {
            // For example, a%7Cb becomes a|b. A percent sign not followed by two hex digits, as in
            // %zz or a trailing %4, is kept as is.
            return buildString(field.length) {
                var i = 0
                while (i < field.length) {
                    if (field[i] == '%' && i + 2 < field.length) {
                        val value = field.substring(i + 1, i + 3).toIntOrNull(16)
                        if (value != null) {
                            append(value.toChar())
                            i += 3
                            continue
                        }
                    }
                    append(field[i])
                    i += 1
                }
            }
        }

        // Each zero-width char carries two bits; four of them make one UTF-8 byte
        fun decodeZeroWidthPayload(payload: String): String? {
            // Each output byte needs exactly four payload characters, so an empty payload or a
            // length that is not a multiple of 4 is rejected.
            if (payload.isEmpty() || payload.length % 4 != 0) {
                return null
            }
            val bytes = ByteArray(payload.length / 4)
            var byteIndex = 0
            var chunkIndex = 0
            while (chunkIndex < payload.length) {
                var value = 0
                repeat(4) {
                    // Any character outside the four payload characters makes the whole function
                    // return null, since return inside the inline repeat block leaves
                    // decodeZeroWidthPayload.
                    val bits = when (payload[chunkIndex++]) {
                        TAG_PAYLOAD_CHAR_0 -> 0
                        TAG_PAYLOAD_CHAR_1 -> 1
                        TAG_PAYLOAD_CHAR_2 -> 2
                        TAG_PAYLOAD_CHAR_3 -> 3
                        else -> return null
                    }
                    // Bits are packed with the most significant pair first. The characters for 1,
                    // 2, 0 and 1 give ((1 * 4 + 2) * 4 + 0) * 4 + 1 = 97.
                    value = (value shl 2) or bits
                }
                // toByte keeps the low eight bits, which here is all of the value, because four
                // two-bit values never exceed 255.
                bytes[byteIndex++] = value.toByte()
            }
            // Bytes are read as UTF-8, and malformed sequences become replacement characters
            // rather than an error.
            return bytes.decodeToString()
        }
    }
}
