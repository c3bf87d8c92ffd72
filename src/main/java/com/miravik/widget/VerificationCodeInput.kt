/*
 * A row of code boxes that shows the digits typed into a hidden 1x1 EditText lying on top of the
 * row. Each edit of that field runs updateLabels. Filled boxes and the next empty box get the
 * focused background, and only that next box shows a cursor. When the text reaches codeLength, the
 * completion listener receives the full string. A looping animator started on attach toggles every
 * box's blink flag, and tapping the widget focuses the hidden field and then shows the keyboard.
 */
package com.miravik.widget

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.teldano.R

class VerificationCodeInput @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * These defaults are replaced in init by styled attributes before setupViews builds the boxes.
     * codeLength fixes the box count, the weightSum and the input length filter.
     */
    private var codeLength: Int = 6
    private var boxSize: Int = dpToPx(48)
    private var boxMargin: Int = dpToPx(4)
    /**
     * After init this holds pixels, because getDimension returns pixels and the default 24 sp goes
     * through spToPx. It is assigned straight to paint.textSize with no further scaling.
     */
    private var vciTextSize: Float = 24f
    private var normalBg: Int = R.drawable.shape_code_box_normal
    private var focusedBg: Int = R.drawable.shape_code_box_focused

    /**
     * Holds one box per code position, in order. updateLabels indexes it from 0 until codeLength,
     * so its size must equal codeLength.
     */
    private val tvList = mutableListOf<CursorTextView>()
    private lateinit var container: LinearLayout
    private lateinit var hiddenEditText: EditText

    private fun dpToPx(dp: Int): Int = (dp * context.resources.displayMetrics.density).toInt()

    private fun spToPx(sp: Float): Float {
        return sp * context.resources.displayMetrics.scaledDensity
    }



    /**
     * A box that draws a vertical cursor line over its text. The line is drawn only when
     * showCursor (this box is the next to fill) and isCursorOn (the blink phase) are both true.
     */
    inner class CursorTextView(context: Context) : AppCompatTextView(context) {
        private val cursorPaint = Paint().apply {
            color = ContextCompat.getColor(context, android.R.color.white)
            strokeWidth = dpToPx(2f)
            isAntiAlias = true
        }

        private var showCursor = false
        private var isCursorOn = true

        fun getShowCursor(): Boolean = showCursor

        fun setShowCursor(show: Boolean) {
            // The change check avoids redundant redraws, since updateLabels sets this on every box
            // on each edit.
            if (showCursor != show) {
                showCursor = show
                invalidate()
            }
        }

        fun isCursorOn(): Boolean = isCursorOn

        fun setCursorOn(on: Boolean) {
            if (isCursorOn != on) {
                isCursorOn = on
                // The animator calls this on every box each frame, but only a box currently
                // showing its cursor is invalidated.
                if (showCursor) invalidate()
            }
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)

            if (showCursor && isCursorOn) {
                // The cursor covers the middle half of the height. For example, a 48 px tall box
                // gets a line from y=12 to y=36 at x = width/2.
                val cursorHeight = height * 0.5f
                val top = (height - cursorHeight) / 2
                val left = width / 2f
                val right = left
                val bottom = top + cursorHeight

                canvas.drawLine(left, top, right, bottom, cursorPaint)
            }
        }

        private fun dpToPx(dp: Float): Float = dp * context.resources.displayMetrics.density
    }


    var onCodeCompleteListener: ((String) -> Unit)? = null

    init {
        // All attributes are read here because the boxes' count, size and backgrounds are set
        // once, when setupViews creates them.
        val ta = context.obtainStyledAttributes(attrs, R.styleable.VerificationCodeInput)
        codeLength = ta.getInt(R.styleable.VerificationCodeInput_vci_codeLength, 6)
        boxSize = ta.getDimensionPixelSize(R.styleable.VerificationCodeInput_vci_boxSize, dpToPx(48))
        boxMargin = ta.getDimensionPixelSize(R.styleable.VerificationCodeInput_vci_boxMargin, dpToPx(4))
        vciTextSize = ta.getDimension(R.styleable.VerificationCodeInput_vci_textSize, spToPx(24f))
        normalBg = ta.getResourceId(R.styleable.VerificationCodeInput_vci_boxNormalBg, R.drawable.shape_code_box_normal)
        focusedBg = ta.getResourceId(R.styleable.VerificationCodeInput_vci_boxFocusedBg, R.drawable.shape_code_box_focused)
        ta.recycle()

        setupViews()
    }

    private fun setupViews() {
        container = LinearLayout(context).apply {
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            )
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER
            weightSum = codeLength.toFloat()
        }

        for (i in 0 until codeLength) {
            val tv = CursorTextView(context).apply {
                layoutParams = LinearLayout.LayoutParams(boxSize, boxSize).apply {
                    setMargins(boxMargin, 0, boxMargin, 0)
                }
                gravity = android.view.Gravity.CENTER
                paint.textSize = vciTextSize
                includeFontPadding = false
                setTextColor(ContextCompat.getColor(context, android.R.color.white))
                background = ContextCompat.getDrawable(context, normalBg)
            }
            tvList.add(tv)
            container.addView(tv)
        }

        hiddenEditText = EditText(context).apply {
            // The field is 1x1 px with transparent text, no background and no cursor. It is added
            // after the container, so it sits above it in the FrameLayout. It must stay focusable
            // to receive input.
            layoutParams = LayoutParams(1, 1)
            background = null
            setTextColor(ContextCompat.getColor(context, android.R.color.transparent))
            inputType = InputType.TYPE_CLASS_NUMBER
            // This caps the text at codeLength, so updateLabels never sees more characters than
            // there are boxes.
            filters = arrayOf(InputFilter.LengthFilter(codeLength))
            isCursorVisible = false
            isFocusable = true
            isFocusableInTouchMode = true
        }

        addView(container)
        addView(hiddenEditText)

        setOnClickListener {
            focusAndShowKeyboard()
        }

        hiddenEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val input = s.toString()
                updateLabels(input)
                // This fires on any edit that leaves the text at full length. Deleting a digit and
                // retyping it therefore calls the listener again.
                if (input.length == codeLength) {
                    onCodeCompleteListener?.invoke(input)
                }
            }
        })

        // This initial call puts the cursor on the first box and leaves every box with the normal
        // background.
        updateLabels("")
    }

    /**
     * Example with codeLength 6 and code "12": boxes 0 and 1 show their digits with the focused
     * background, and box 2 is focused with the cursor. Boxes 3 to 5 are cleared with the normal
     * background. Once the code is full, no index equals code.length, so no box shows a cursor.
     */
    private fun updateLabels(code: String) {
        var i = 0
        while (i < codeLength) {
            val tv = tvList[i]
            when {
                i < code.length -> { // 已输入
                    tv.text = code[i].toString()
                    tv.background = ContextCompat.getDrawable(context, focusedBg)
                    tv.setShowCursor(false)
                }
                i == code.length -> { // 当前待输入框，显示闪烁光标
                    tv.text = ""
                    tv.background = ContextCompat.getDrawable(context, focusedBg)
                    tv.setShowCursor(true)
                }
                else -> { // 未输入
                    tv.text = ""
                    tv.background = ContextCompat.getDrawable(context, normalBg)
                    tv.setShowCursor(false)
                }
            }
            i++
        }
    }

    fun focusAndShowKeyboard() {
        hiddenEditText.requestFocus()
        // The keyboard request runs 100 ms after focus is requested, on a new main-looper Handler.
        Handler(Looper.getMainLooper()).postDelayed({
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(hiddenEditText, InputMethodManager.SHOW_IMPLICIT)
        }, 100)
    }

    fun hideKeyboard() {
        hiddenEditText.clearFocus()
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The soft input is hidden using the hidden field's window token, after focus is cleared.
        imm.hideSoftInputFromWindow(hiddenEditText.windowToken, 0)
    }

    private fun startCursorAnimation() {
        // Cancelling first keeps repeated attaches from running two animators at once.
        cursorAnimator?.cancel()
        // The fraction rises from 0 to 1 over 500 ms, then falls back over 500 ms. With the cursor
        // on above 0.5, it shows from 250 ms to 750 ms of each second: 500 ms on, 500 ms off.
        cursorAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 500
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE
            addUpdateListener {
                val on = it.animatedFraction > 0.5f
                for (tv in tvList) {
                    tv.setCursorOn(on)
                }
            }
            start()
        }
    }

    /**
     * This is null until the first attach, created on attach and cancelled on detach.
     */
    private var cursorAnimator: ValueAnimator? = null

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startCursorAnimation()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Cancelling stops the per-frame blink updates while the view is off the window. The next
        // attach starts a new animator.
        cursorAnimator?.cancel()
    }

    fun clearText() {
        // Setting empty text runs the watcher, which resets every box and returns the cursor to
        // the first one. The listener is not called, because the length is 0.
        hiddenEditText.setText("")
    }
}
