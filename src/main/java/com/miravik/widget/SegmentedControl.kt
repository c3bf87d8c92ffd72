/*
 * Renders a row of equal-width text segments with a sliding indicator behind the selected one.
 * setItems rebuilds the TextViews and, after the next layout pass, sizes the indicator and
 * recolors the labels. A tap calls moveIndicatorTo, which animates the indicator, updates
 * selectedIndex and notifies the listener, while setSelectedItem jumps without animation or
 * callback. selectedIndex survives setItems and decides both text colors and indicator position;
 * each item width is the container width divided by the child count.
 */
package com.miravik.widget

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.teldano.R

class SegmentedControl @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val itemsContainer: LinearLayout
    private val indicator: View
    private var selectedIndex = 0
    private var onItemSelected: ((Int, String) -> Unit)? = null

    /**
     * Initial values match the fallbacks init passes when the XML attributes are absent.
     */
    private var selectedTextColor: Int = Color.parseColor("#CCFFFFFF")
    private var unselectedTextColor: Int = Color.parseColor("#99FFFFFF")
    private var textSize: Float = 13f

    init {
        View.inflate(context, R.layout.layout_segmented_control, this)
        itemsContainer = findViewById(R.id.items_container)
        indicator = findViewById(R.id.indicator)
        indicator.setBackgroundResource(R.drawable.bg_segmented_active)
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.SegmentedControl)
        selectedTextColor = typedArray.getColor(R.styleable.SegmentedControl_selectedTextColor, Color.parseColor("#CCFFFFFF"))
        unselectedTextColor = typedArray.getColor(R.styleable.SegmentedControl_unselectedTextColor, Color.parseColor("#99FFFFFF"))
        textSize = typedArray.getDimension(R.styleable.SegmentedControl_textSize, 13f)
        typedArray.recycle()
    }

    fun getSelectedIndex(): Int {
        return selectedIndex
    }
    fun setItems(items: List<String>) {
        itemsContainer.removeAllViews()
        items.forEachIndexed { index, label ->
            val textView = TextView(context).apply {
                // Zero width with weight 1 splits the container evenly among the items.
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                text = label
                gravity = Gravity.CENTER
                setTextColor(if (index == selectedIndex) selectedTextColor else unselectedTextColor)
                this.textSize = this@SegmentedControl.textSize
                setOnClickListener { moveIndicatorTo(index) }
            }
            itemsContainer.addView(textView)
        }
        // Container width is only known after layout
        post {
            // Runs after the labels are added, so the indicator starts at the retained
            // selectedIndex and the new children get recolored.
            updateIndicatorWidth(items.size)
            updateSelectedItem(selectedIndex)
        }
    }

    private fun updateIndicatorWidth(itemCount: Int) {
        // Guard avoids dividing by zero for an empty list. Example: a 900px container with 3 items
        // gives a 300px indicator, and selectedIndex 2 places it at 600px.
        if (itemCount == 0) return
        val params = indicator.layoutParams
        params.width = itemsContainer.width / itemCount
        indicator.layoutParams = params
        indicator.translationX = (selectedIndex * (itemsContainer.width / itemCount)).toFloat()
    }

    fun moveIndicatorTo(index: Int) {
        // Returns early for the current or an out-of-range index, so tapping the selected item
        // again does not notify the listener.
        if (selectedIndex == index || index < 0 || index >= itemsContainer.childCount) return
        val itemWidth = itemsContainer.width / itemsContainer.childCount
        // Starts from the indicator's current offset, so an interrupting tap slides on from
        // wherever it is.
        val animator = ValueAnimator.ofFloat(indicator.translationX, (itemWidth * index).toFloat()).apply {
            duration = 250
            interpolator = DecelerateInterpolator()
            addUpdateListener {
                indicator.translationX = it.animatedValue as Float
            }
        }
        animator.start()
        updateSelectedItem(index)
        // selectedIndex changes only after recoloring, and the listener then gets the new index
        // with that label's text.
        selectedIndex = index
        onItemSelected?.invoke(index, (itemsContainer.getChildAt(index) as TextView).text.toString())
    }

    private fun updateSelectedItem(index: Int) {
        for (i in 0 until itemsContainer.childCount) {
            val textView = itemsContainer.getChildAt(i) as TextView
            textView.setTextColor(if (i == index) selectedTextColor else unselectedTextColor)
        }
    }

    fun setSelectedItem(index: Int) {
        // Jumps to the index without animation and without calling onItemSelected.
        if (index < 0 || index >= itemsContainer.childCount) return
        selectedIndex = index
        val itemWidth = itemsContainer.width / itemsContainer.childCount
        indicator.translationX = (itemWidth * index).toFloat()
        updateSelectedItem(index)
    }

    fun setOnItemSelectedListener(listener: (Int, String) -> Unit) {
        this.onItemSelected = listener
    }

    fun getSelectedText(): String {
        // Returns an empty string when selectedIndex is past the current children, such as before
        // setItems has run.
        return if (selectedIndex < itemsContainer.childCount) {
            (itemsContainer.getChildAt(selectedIndex) as TextView).text.toString()
        } else {
            ""
        }
    }
}
