/*
 * Exercises two custom input widgets built directly from Robolectric attribute sets.
 * VerificationCodeInput holds a row of display boxes and a hidden EditText; the test types into
 * the EditText and reads the boxes. SegmentedControl lays its labels out in items_container,
 * reports clicks to its listener and colours each label by its selection.
 */
package com.miravik.widget

import android.graphics.Color
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.teldano.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class InputWidgetsTest {

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun verificationCodeInputCollectsTypedDigits() {
        // With a code length of 4 the widget builds four boxes. Typing 12 then 345 fills them as
        // 1234, and the listener receives exactly those four digits, so the fifth digit is
        // dropped.
        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.vci_codeLength, "4").build()
        val input = VerificationCodeInput(context, attrs)
        var completed: String? = null
        input.onCodeCompleteListener = { completed = it }
        val boxes = input.getChildAt(0) as LinearLayout
        val hidden = input.getChildAt(1) as EditText
        assertEquals(4, boxes.childCount)

        hidden.setText("12")
        assertEquals(listOf("1", "2", "", ""), (0 until 4).map { (boxes.getChildAt(it) as TextView).text.toString() })
        assertNull(completed)

        hidden.append("345")
        assertEquals("1234", completed)
    }

    @Test
    fun segmentedControlSwitchesSelection() {
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.selectedTextColor, "#FF0000")
            .addAttribute(R.attr.unselectedTextColor, "#00FF00")
            .build()
        val control = SegmentedControl(context, attrs)
        val picked = mutableListOf<Pair<Int, String>>()
        control.setOnItemSelectedListener { index, label -> picked += index to label }
        control.setItems(listOf("图片", "视频", "全部"))
        val items = control.findViewById<LinearLayout>(R.id.items_container)

        items.getChildAt(2).performClick()
        assertEquals(listOf(2 to "全部"), picked)
        assertEquals(2, control.getSelectedIndex())
        // #FF0000 and #00FF00 parse to Color.RED and Color.GREEN. The chosen item takes the
        // selected colour, and every other item takes the unselected one.
        assertEquals(Color.RED, (items.getChildAt(2) as TextView).currentTextColor)
        assertEquals(Color.GREEN, (items.getChildAt(0) as TextView).currentTextColor)

        // A click on the item already selected reports nothing, so picked still holds one entry.
        items.getChildAt(2).performClick()
        assertEquals(1, picked.size)
    }
}
