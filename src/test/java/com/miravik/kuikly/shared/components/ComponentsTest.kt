/*
 * Builds components inside pages that KuiklyTestHost opens and drives them through their events
 * and the observable state they read. Each test keeps a State whose observable fields feed the
 * components. Changing such a field re-runs the attrs and vif blocks that read it, while the plain
 * counters only record what the handlers did. Assertions read the rendered view tree by view type
 * or by text.
 */
package com.miravik.kuikly.shared.components

import android.os.Looper
import com.miravik.kuikly.KuiklyTestHost
import com.miravik.kuikly.shared.components.common.ConfirmAlertDialog
import com.miravik.kuikly.shared.components.common.SkeletonBlock
import com.miravik.kuikly.shared.components.common.SkeletonBlockView
import com.tencent.kuikly.core.base.Translate
import com.tencent.kuikly.core.base.dispatchEvent
import com.tencent.kuikly.core.base.findViews
import com.tencent.kuikly.core.base.findViewsByText
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.views.AlertDialogView
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.InputView
import com.tencent.kuikly.core.views.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** First-commit components built in a test page: their events run the project's handlers, and observable changes re-run what read them. */
@RunWith(RobolectricTestRunner::class)
class ComponentsTest {

    /**
     * digits and visible are observable, so components re-render when they change. completed and
     * the counters are plain fields that only the assertions read.
     */
    private class State {
        var digits by observable(List(4) { ' ' })
        var visible by observable(false)
        var completed: String? = null
        var confirmed = 0
        var dismissed = 0
    }

    @Test
    fun typedCodeFillsTheBoxesAndCompletes() {
        val state = State()
        val page = KuiklyTestHost().openContent {
            VerificationCodeInput(
                codeDigits = { state.digits },
                isVerifying = { false },
                config = VciConfig(codeLength = 4),
                onInputChanged = { state.digits = it.padEnd(4).toList() },
                onComplete = { state.completed = it },
                onInputReady = null,
                cursorVisible = { true },
            )
        }
        val input = page.findViews(InputView::class.java).single()
        // "1a2" is expected to reach onInputChanged as "12", which is padded with spaces to four;
        // the boxes show the spaces as empty text.
        input.event.fireEvent("textDidChange", JSONObject().put("text", "1a2"))
        // Each digit box's text attr read the digits, so the typed digits now show in the boxes.
        assertEquals(listOf("1", "2", "", ""), page.findViews(TextView::class.java).map { it.attr.getProp("text") })
        assertNull(state.completed)
        // With five digits, onComplete must get only the first four, matching codeLength.
        input.event.fireEvent("textDidChange", JSONObject().put("text", "12345"))
        assertEquals("1234", state.completed)
        assertEquals(listOf("1", "2", "3", "4"), page.findViews(TextView::class.java).map { it.attr.getProp("text") })
    }

    @Test
    fun skeletonShimmerStartsAfterItsTimeoutAndStopsWhenRemoved() {
        val state = State().apply { visible = true }
        val page = KuiklyTestHost().openContent {
            vif({ state.visible }) {
                SkeletonBlock {
                    attr {
                        blockWidth = 100f
                        blockHeight = 20f
                    }
                }
            }
        }
        // The band is taken as the page's second DivView, and its transform is read as a
        // Translate.
        fun bandOffset() = (page.findViews(DivView::class.java)[1].attr.getProp("transform") as Translate).offsetX
        // The band waits left of the block (band 115 + overscan 24) until the 16 ms timeout fires.
        assertEquals(-139f, bandOffset(), 0.01f)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        // After the 16 ms timeout the band sits past the block's right edge: width 100 plus
        // overscan 24 gives 124.
        assertEquals(124f, bandOffset(), 0.01f)

        state.visible = false
        // vif false removes the block from the tree.
        assertTrue(page.findViews(SkeletonBlockView::class.java).isEmpty())
        state.visible = true
        // A new block, whose pending timeout goes with it when it leaves again.
        state.visible = false
        // No main-looper task remains, so the second block's timeout was dropped along with it.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
    }

    @Test
    fun confirmDialogShowsWithItsFlagAndReportsTheButtons() {
        val state = State()
        val page = KuiklyTestHost().openContent {
            ConfirmAlertDialog(
                visible = { state.visible },
                title = "删除作品",
                message = "删除后无法恢复",
                onDismiss = { state.dismissed++ },
                onConfirm = {
                    state.confirmed++
                    state.visible = false
                },
            )
        }
        // Nothing is shown while visible is false.
        assertTrue(page.findViewsByText("删除作品").isEmpty())
        state.visible = true
        assertEquals(1, page.findViewsByText("删除后无法恢复").size)

        // The click must be handled, and onConfirm hides the dialog by clearing visible.
        assertTrue(page.findViewsByText("确认").single().dispatchEvent("click"))
        assertEquals(1, state.confirmed)
        assertTrue(page.findViewsByText("删除作品").isEmpty())

        state.visible = true
        // onDismiss only counts and leaves visible true, so the dialog stays open and its cancel
        // button can still be clicked. The mask tap followed by the cancel click must leave the
        // count at 2.
        page.findViews(AlertDialogView::class.java).single().event.fireEvent("clickBackgroundMask")
        page.findViewsByText("取消").single().dispatchEvent("click")
        assertEquals(2, state.dismissed)
    }
}
