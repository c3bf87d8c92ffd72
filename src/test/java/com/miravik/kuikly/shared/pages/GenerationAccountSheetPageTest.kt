/*
 * Opens the generation_account_sheet page in KuiklyRenderActivity and clicks its link button. The
 * test then checks that the click reaches the system clipboard through the bridge, that a
 * confirmation text joins the page tree, and that the text is gone after 1.6 s of main-looper
 * time.
 */
package com.miravik.kuikly.shared.pages

import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import com.miravik.kuikly.container.KuiklyRenderActivity
import com.miravik.kuikly.result.KuiklyPageContract
import com.tencent.kuikly.core.base.dispatchEvent
import com.tencent.kuikly.core.base.findViewsByText
import com.tencent.kuikly.core.manager.PagerManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** generation_account_sheet opened in KuiklyRenderActivity with the Intent the app's page contract builds. */
@RunWith(RobolectricTestRunner::class)
class GenerationAccountSheetPageTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun theLinkButtonCopiesTheLinkThroughTheBridgeAndShowsTheCopiedToastFor1_6s() {
        val controller = Robolectric.buildActivity(KuiklyRenderActivity::class.java,
            KuiklyPageContract.createRenderIntent(app, "generation_account_sheet"))
        // The theme goes on the activity before setup(), because setup() runs onCreate and the
        // activity must start with this theme.
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
        controller.setup()
        // The pager this activity just created is taken to be the newest live pager, so the cast
        // holds only while no other page has opened since.
        val page = PagerManager.livePagers().last() as GenerationAccountSheetPage

        // single() fails the test if the label is missing or appears more than once, and
        // dispatchEvent returns whether a click handler took the event.
        assertTrue(page.findViewsByText("去电脑端关联").single().dispatchEvent("click"))
        // Runs what the click posted to the main looper, so the clipboard write and the
        // confirmation text are in place before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("https://miravik.qq.com", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals(1, page.findViewsByText("✅ 已复制链接").size)

        // Advances the looper clock by 1600 ms, which runs the delayed removal of the confirmation
        // text; an earlier check would still find it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600))
        assertTrue(page.findViewsByText("✅ 已复制链接").isEmpty())
    }
}
