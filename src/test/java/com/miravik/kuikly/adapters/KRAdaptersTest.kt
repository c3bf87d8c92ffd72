/*
 * Exercises the render adapters registered in KuiklyRenderAdapterManager by calling them directly
 * on data taken from live pages. open builds KuiklyRenderActivity from the render intent for a
 * page name and takes the newest live pager as that page. until pumps the main looper while
 * network calls complete on other threads. One backend serves the whole class, so data added by
 * one test, such as a creative, stays for the others. The cases cover image fetching, prompt chips
 * drawn by the text post-processor, the tag click prop handler's hit testing and memory, and
 * release of the video player.
 */
package com.miravik.kuikly.adapters

import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.text.Spanned
import android.text.style.DynamicDrawableSpan
import android.text.style.ForegroundColorSpan
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.miravik.backend.MiravikBackend
import com.miravik.kuikly.container.KuiklyRenderActivity
import com.miravik.kuikly.result.KuiklyPageContract
import com.miravik.kuikly.shared.utils.InspirationSharedDataCache
import com.miravik.kuikly.shared.model.GenerationPageData
import com.miravik.kuikly.shared.pages.creation.GenerationAutoHeightTextAreaView
import com.miravik.kuikly.shared.pages.creation.GenerationPage
import com.miravik.kuikly.shared.pages.creation.inlineSkillIconAsset
import com.miravik.kuikly.shared.pages.creation.promptTagToken
import com.tencent.kuikly.core.base.dispatchEvent
import com.tencent.kuikly.core.base.findViews
import com.tencent.kuikly.core.base.findViewsByText
import com.tencent.kuikly.core.manager.PagerManager
import com.tencent.kuikly.core.pager.Pager
import com.tencent.kuikly.core.render.android.adapter.HRImageLoadOption
import com.tencent.kuikly.core.render.android.adapter.IKRVideoViewListener
import com.tencent.kuikly.core.render.android.adapter.KuiklyRenderAdapterManager
import com.tencent.kuikly.core.render.android.adapter.TextPostProcessorInput
import com.tencent.kuikly.core.render.android.expand.component.KRVideoPlayState
import com.tencent.kuikly.core.render.android.export.IKuiklyRenderViewExport
import com.tencent.kuikly.core.views.WaterfallListView
import java.lang.ref.WeakReference
import java.time.Duration
import kotlinx.serialization.json.Json
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The render adapters the app registers for its Kuikly pages (ContextCodeHandler), used on what
 * the pages hosted in KuiklyRenderActivity show, against the backend replacement.
 */
@RunWith(RobolectricTestRunner::class)
class KRAdaptersTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The theme is set on the activity before it is created because setup() runs onCreate, and
     * AppCompat views need an AppCompat theme there.
     */
    private fun open(pageName: String, pageData: org.json.JSONObject = org.json.JSONObject()): Pair<KuiklyRenderActivity, Pager> {
        val controller = Robolectric.buildActivity(KuiklyRenderActivity::class.java,
            KuiklyPageContract.createRenderIntent(app, pageName, pageData))
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
        return controller.setup().get() to PagerManager.livePagers().last()
    }

    /** Runs the main looper (and its timers) until [done] holds; the network answers on other threads. */
    private fun until(what: String, done: () -> Boolean) {
        // The deadline is 10 s of wall-clock time. Each round advances Robolectric's main looper
        // by 50 ms and sleeps 5 ms of real time so other threads can deliver. A miss fails with
        // check's message naming what was awaited.
        val deadline = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
    }

    @Test
    fun theImageAdapterLoadsAnImageTheServerServesIntoAnImageView() {
        server.addCreative("素材", width = 400, height = 200)
        // the feeds' cache lives as long as the process: an earlier test's lists would show
        InspirationSharedDataCache.clearAll()
        val (activity, page) = open("inspiration_list")
        // Each of the five feeds ends up as a waterfall list or an empty-state text, so the wait
        // ends when those two counts add up to at least 5.
        until("the first pages of the five feeds") { page.findViews(WaterfallListView::class.java).size + page.findViewsByText("暂无内容").size >= 5 }
        // Dispatches a click to the first view with that text before looking for images.
        page.findViewsByText("图片").first().dispatchEvent("click")
        // The first Kuikly image whose src lies under the server's /files/ path, or null while
        // there is none.
        fun served() = page.findViews(com.tencent.kuikly.core.views.ImageView::class.java)
            .map { it.attr.getProp("src").toString() }.firstOrNull { it.startsWith(server.url + "/files/") }
        until("the ranking card's image") { served() != null }

        val view = ImageView(activity)
        // The adapter hands the drawable to the callback, possibly later, so the view is polled
        // until it has one.
        KuiklyRenderAdapterManager.krImageAdapter!!.fetchDrawable(HRImageLoadOption(served()), null) { view.setImageDrawable(it) }
        until("the loaded image") { view.drawable != null }

        // the backend's placeholder for a 400 x 200 creative is 100 x 50
        val bitmap = (view.drawable as BitmapDrawable).bitmap
        assertEquals(100, bitmap.width)
        assertEquals(50, bitmap.height)
    }

    @Test
    fun theTextPostProcessorDrawsAPromptsTagTokensAsChips() {
        // The page data is encoded with kotlinx serialization and handed over as an org.json
        // object, the form the render intent takes.
        val data = Json.encodeToString(GenerationPageData.serializer(), GenerationPageData(creationType = "asset", taskType = 48, subTaskType = 95))
        val (_, pager) = open("creation_generation_page", org.json.JSONObject(data))
        val page = pager as GenerationPage
        until("the editor") { !page.vm.isLoading }
        page.findViewsByText("海报生成").first().dispatchEvent("click")
        until("the poster skill's tags") { page.vm.hasStructuredPromptActive() }

        // what the page hands its text area: the prompt with the skill's tag tokens, and the processor's name
        val textArea = page.findViews(GenerationAutoHeightTextAreaView::class.java).single()
        val prompt = page.vm.promptInputState().text
        // The processor is named by the text area's textPostProcessor prop, exactly as the page
        // passes it. The result is read as Spanned so its spans can be inspected.
        val out = KuiklyRenderAdapterManager.krTextPostProcessorAdapter!!
            .onTextPostProcess(null, TextPostProcessorInput(textArea.attr.getProp("textPostProcessor") as String, prompt)).text as Spanned

        // The processor only adds spans; the characters stay those of the prompt.
        assertEquals(prompt, out.toString())
        // Each token match becomes a half-open (start, end) pair, the same form span starts and
        // ends use: a match covering indices 4 through 7 gives (4, 8).
        val tokens = Regex("\u2060\u2060[\u200c\u200d\u200e\u200f]+").findAll(prompt).map { it.range.first to it.range.last + 1 }.toList()
        assertEquals(2, tokens.size)
        // Sorting by start lines the chips up with the tokens, which come in text order.
        val chips = out.getSpans(0, out.length, DynamicDrawableSpan::class.java).sortedBy { out.getSpanStart(it) }
        // one chip over each whole token (skill, then option), drawn at its measured size
        assertEquals(tokens, chips.map { out.getSpanStart(it) to out.getSpanEnd(it) })
        chips.forEach { assertTrue(it.drawable.bounds.width() > 0 && it.drawable.bounds.height() > 0) }
        // every visible character is coloured (body or hint colour), the chips are not
        val inTokens = tokens.flatMap { (start, end) -> (start until end).toList() }.toSet()
        (0 until out.length).filter { it !in inTokens }
            .forEach { assertTrue("$it", out.getSpans(it, it + 1, ForegroundColorSpan::class.java).isNotEmpty()) }
        tokens.forEach { (start, end) -> assertTrue(out.getSpans(start, end, ForegroundColorSpan::class.java).isEmpty()) }
    }

    /** Sets [key] on [editText] through the prop handler the render view gets (viewPropExternalHandlerExport). */
    private fun setPromptProp(editText: EditText, key: String, value: Any) {
        // A bare export whose only job is to return the edit text; the handler's true result shows
        // it accepted the key.
        val export = object : IKuiklyRenderViewExport {
            override fun view(): View = editText
        }
        assertTrue(KRTextPostProcessorAdapter.PromptTagTextAreaPropHandler.setViewExternalProp(export, key, value))
    }

    /** A text area given promptTagClick and then dropped without the prop being reset; only a weak reference is kept. */
    private fun droppedPromptTextArea(activity: KuiklyRenderActivity): WeakReference<EditText> {
        val editText = EditText(activity)
        // The lambda is set and the EditText is then dropped by this function; only the weak
        // reference leaves it.
        setPromptProp(editText, "promptTagClick", { _: Map<String, String> -> })
        return WeakReference(editText)
    }

    @Test
    fun aPromptTextAreaDroppedWithItsTagClickPropSetIsCollected() {
        val (activity, _) = open("phone_code_login")
        val textArea = droppedPromptTextArea(activity)
        // Runs up to five rounds of GC with 50 ms pauses, stopping as soon as the reference
        // clears. A null at the end shows the prop handler kept no strong reference to the view.
        repeat(5) {
            if (textArea.get() != null) {
                System.gc()
                Thread.sleep(50)
            }
        }
        assertNull(textArea.get())
    }

    @Test
    fun aTapRightOfATagThatEndsTheLineDoesNotClickTheTag() {
        val (activity, _) = open("phone_code_login")
        // plain text, then the poster skill's tag as the generation page writes it, as the "input" processor draws it
        val prompt = "写一张海报" + promptTagToken("skill", "海报生成", inlineSkillIconAsset("poster"), locked = false)
        val editText = EditText(activity).apply { layoutParams = ViewGroup.LayoutParams(1000, 200) }
        editText.setText(KuiklyRenderAdapterManager.krTextPostProcessorAdapter!!
            .onTextPostProcess(null, TextPostProcessorInput("input", prompt)).text)
        val exactly = { size: Int -> View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY) }
        // Measuring and laying out at 1000 x 200 gives the EditText a text layout to take
        // positions from.
        editText.measure(exactly(1000), exactly(200))
        editText.layout(0, 0, 1000, 200)
        val clicks = mutableListOf<Map<String, String>>()
        setPromptProp(editText, "promptTagClick", { data: Map<String, String> -> clicks += data })

        val layout = editText.layout
        // A single line makes the tag the end of that line, the case under test.
        assertEquals(1, layout.lineCount)
        // The tag begins at the token's first character.
        val tagStart = prompt.indexOf("\u2060")
        // Adding the text's padding offsets turns layout positions into view coordinates; tagRight
        // is the horizontal position after the last character.
        val tagLeft = editText.totalPaddingLeft + layout.getPrimaryHorizontal(tagStart)
        val tagRight = editText.totalPaddingLeft + layout.getPrimaryHorizontal(prompt.length)
        val y = editText.totalPaddingTop + (layout.getLineTop(0) + layout.getLineBottom(0)) / 2f
        // Each tap is a down and an up at the same point.
        fun tap(x: Float) = listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            editText.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, x, y, 0))
        }

        // far right of the tag, well past the 10 dp slop, on its line: no click
        val farRight = 950f
        // Keeps the test meaningful: x = 950 must lie more than the 10 dp slop plus another 100 px
        // right of the tag. At a density of 1, that means the tag must end before x = 840.
        assertTrue(farRight > tagRight + 10 * activity.resources.displayMetrics.density + 100)
        tap(farRight)
        assertEquals(emptyList<Map<String, String>>(), clicks)
        // on the tag: its click
        tap((tagLeft + tagRight) / 2)
        assertEquals(listOf(mapOf("id" to "skill", "title" to "海报生成")), clicks)
    }

    @Test
    fun aVideoViewRemovedFromItsContainerReleasesItsPlayer() {
        val (activity, _) = open("phone_code_login")
        val listener = object : IKRVideoViewListener {
            override fun videoPlayStateDidChangedWithState(state: KRVideoPlayState, extInfo: Map<String, Any>) = Unit
            override fun videoFirstFrameDidDisplay() = Unit
        }
        // The adapter's view is a ViewGroup whose first child is the PlayerView holding the
        // ExoPlayer.
        val video = KuiklyRenderAdapterManager.krVideoViewAdapter!!
            .createVideoView(activity, server.url + "/files/clip.mp4", listener) as ViewGroup
        val player = (video.getChildAt(0) as PlayerView).player as ExoPlayer
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        content.addView(video)
        assertFalse(player.isReleased)
        // Removing the view from its parent is all it takes for the player to report released.
        content.removeView(video)
        assertTrue(player.isReleased)
    }

    companion object {
        private lateinit var server: MiravikBackend

        /** Before any Application starts: the app's environment points at the backend replacement. */
        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = MiravikBackend().start()
            System.setProperty("miravik.server", server.url)
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            System.clearProperty("miravik.server")
            server.stop()
        }
    }
}
