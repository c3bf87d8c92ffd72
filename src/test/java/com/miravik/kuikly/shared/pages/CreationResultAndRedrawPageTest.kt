/*
 * Drives the generation result page and the local redraw page end to end, each inside a
 * Robolectric KuiklyRenderActivity, against a local backend started for each test. setUp logs in
 * through a throwaway pager's bridge module: it requests an SMS code, exchanges it for tokens,
 * then calls notifyLoginSuccess. The saved bridge then makes every later task request as that
 * user. Network answers arrive on other threads, so every wait goes through settle, which advances
 * the main looper in 100 ms steps until a condition holds. Tests read state from the pagers' view
 * models and view trees, and check navigation through the Intents the activity started.
 */
package com.miravik.kuikly.shared.pages

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import com.hjq.toast.Toaster
import com.miravik.backend.MiravikBackend
import com.miravik.backend.placeholderPng
import com.miravik.kuikly.container.KuiklyImagePickerActivity
import com.miravik.kuikly.container.KuiklyRenderActivity
import com.miravik.kuikly.result.KuiklyPageContract
import com.miravik.kuikly.shared.base.BridgeModule
import com.miravik.kuikly.shared.components.common.CreationExperienceLimitSheetOverlayView
import com.miravik.kuikly.shared.model.CreationResultTaskStatus
import com.miravik.kuikly.shared.pages.redraw.RedrawPage
import com.obvodor.core.ObvoDor
import com.obvodor.core.net.NetUrl
import com.obvodor.core.net.RxHttpInit
import com.tencent.kuikly.core.base.DeclarativeBaseView
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.allViews
import com.tencent.kuikly.core.base.dispatchEvent
import com.tencent.kuikly.core.base.findViews
import com.tencent.kuikly.core.base.findViewsByText
import com.tencent.kuikly.core.manager.BridgeManager
import com.tencent.kuikly.core.manager.PagerManager
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.pager.Pager
import com.tencent.kuikly.core.views.ActionSheetView
import com.tencent.kuikly.core.views.InputView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/**
 * The generation result page opened with the Intent the generation page builds, and the local
 * redraw page opened as the home tab opens it, logged in, against the backend replacement.
 */
@RunWith(RobolectricTestRunner::class)
class CreationResultAndRedrawPageTest {
    /**
     * JUnit builds a new test instance for each test, so each test gets a freshly started backend;
     * tearDown stops it, and its url is what setUp points the app at.
     */
    private val server = MiravikBackend().start()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set in setUp from the login pager and reused by the helpers, so every request they make
     * carries the logged-in session.
     */
    private lateinit var bridge: BridgeModule

    /** Holds the login pages' requests (the login pages themselves are tested in PhoneLoginTest). */
    private class LoginPage : Pager() {
        /**
         * Registering the bridge under "HRBridgeModule" is what lets setUp fetch it by that name
         * with acquireModule.
         */
        override fun createExternalModules(): Map<String, Any> = mapOf("HRBridgeModule" to BridgeModule())
        override fun body(): ViewBuilder = {}
    }

    @Before
    fun setUp() {
        // System properties are JVM-wide, so tearDown clears this again; it is set before the init
        // calls below run.
        System.setProperty("miravik.server", server.url)
        ObvoDor.init(app)
        NetUrl.initEnvironment(app)
        RxHttpInit.init(app)
        Toaster.init(app)
        var page: Pager? = null
        // The router factory captures the pager it builds, so setUp can reach that pager's bridge
        // once host() has created the page.
        BridgeManager.registerPageRouter("result_test_login") { LoginPage().also { page = it } }
        host("result_test_login")
        // page!! relies on host() having run the factory during activity setup; if no page was
        // built, it throws here.
        bridge = page!!.acquireModule("HRBridgeModule")
        val phone = "13800000041"
        // Same order as the login pages: request the code, exchange it with the password grant,
        // then hand the tokens to notifyLoginSuccess.
        await { bridge.httpRequest("/api/v1/sms/create", "POST", json("phone" to phone, "ticket" to "t", "randstr" to "r", "type" to 1),
            requiresToken = false, callbackFn = it) }
        // The token endpoint takes form fields, hence the Content-Type header;
        // server.smsCode(phone) supplies the code the previous request made the backend issue.
        val tokens = await { bridge.httpRequest("/api/v1/auth/token", "POST",
            json("grant_type" to "password", "username" to phone, "password" to server.smsCode(phone)),
            json("Content-Type" to "application/x-www-form-urlencoded"), requiresToken = false, callbackFn = it) }.optJSONObject("body")!!
        // Awaiting this callback ensures the login has finished before any test makes an
        // authenticated request.
        await { bridge.notifyLoginSuccess(json("accessToken" to tokens.optString("access_token"),
            "refreshToken" to tokens.optString("refresh_token"), "expiresIn" to tokens.optInt("expires_in")), it) }
    }

    @After
    fun tearDown() {
        System.clearProperty("miravik.server")
        server.stop()
    }

    /**
     * Builds a Kuikly JSONObject, not an org.json one, which is the type the bridge methods take.
     */
    private fun json(vararg pairs: Pair<String, Any?>) = JSONObject().apply { pairs.forEach { (k, v) -> put(k, v) } }

    /**
     * createRenderIntent packs the page name and page data into the Intent that
     * KuiklyRenderActivity is started with.
     */
    private fun host(pageName: String, pageData: org.json.JSONObject = org.json.JSONObject()): KuiklyRenderActivity =
        host(KuiklyPageContract.createRenderIntent(app, pageName, pageData))

    private fun host(intent: Intent): KuiklyRenderActivity {
        val controller = Robolectric.buildActivity(KuiklyRenderActivity::class.java, intent)
        // The theme is applied to the not-yet-created activity, before setup() runs its onCreate.
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
        // setup() takes the activity through create, start and resume, so the pager exists when
        // this returns.
        return controller.setup().get()
    }

    /** Runs the main looper (and its timers) until [done] holds; the network answers on other threads. */
    private fun settle(done: () -> Boolean) {
        // The 20 s cap makes check throw IllegalStateException("timed out") instead of hanging the
        // test.
        val deadline = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            // idleFor moves the main looper's clock forward 100 ms, so the result page's 3 s poll
            // fires after about 30 loops without real waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // The short real sleep gives network threads time to post their answers to the main
            // looper.
            Thread.sleep(2)
        }
    }

    /**
     * Turns a callback-taking call into a blocking one: the callback stores the answer, and settle
     * waits until it is non-null.
     */
    private fun await(call: ((JSONObject) -> Unit) -> Unit): JSONObject {
        var result: JSONObject? = null
        call { result = it }
        settle { result != null }
        return result!!
    }

    /**
     * Falls back to the message TextView of the latest toast's view when the toast recorded no
     * plain text.
     */
    private fun latestToast(): String? = ShadowToast.getTextOfLatestToast()
        ?: ShadowToast.getLatestToast()?.view?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    private fun DeclarativeBaseView<*, *>.tap(text: String) {
        // first() throws if no view has the text, and the assert checks that a click handler took
        // the event; the text serves as the failure message.
        assertTrue(text, findViewsByText(text).first().dispatchEvent("click"))
    }

    /** A text-to-image task created as the generation page creates it. */
    private fun createTask(prompt: String): String = await {
        // The task id is read from body.data.task_id of the create answer.
        bridge.httpRequest("/api/v1/tasks/create", "POST", json("task_type" to 48, "task_sub_type" to 95,
            "payload_info" to json("prompt" to prompt, "generate_num" to 2, "target_width" to 720, "target_height" to 1280)), callbackFn = it)
    }.optJSONObject("body")!!.optJSONObject("data")!!.optString("task_id")

    private fun task(taskId: String): JSONObject =
        await { bridge.httpRequest("/api/v1/tasks/get?task_id=$taskId", callbackFn = it) }.optJSONObject("body")!!.optJSONObject("data")!!

    /** The result page with the page data the generation page passes after tasks/create. */
    private fun openResult(taskId: String): Pair<KuiklyRenderActivity, CreateResultPage> {
        // The same page data the generation page passes after tasks/create; the page just built is
        // the last live pager.
        val activity = host("creation_result_page", org.json.JSONObject().put("taskId", taskId).put("taskType", 48)
            .put("generationParamsJson", """{"prompt":"橘猫","generate_num":2,"target_width":720,"target_height":1280}""")
            .put("initialTargetWidth", 720).put("initialTargetHeight", 1280))
        return activity to PagerManager.livePagers().last() as CreateResultPage
    }

    private fun KuiklyRenderActivity.started(pageName: String): JSONObject {
        // nextStartedActivity consumes the queued Intent, so successive calls read successive
        // navigations.
        val intent = shadowOf(this).nextStartedActivity
        assertEquals(pageName, intent.getStringExtra("pageName"))
        return JSONObject(intent.getStringExtra("pageData")!!)
    }

    /**
     * Every string src prop in the page's view tree, that is, the image urls the page shows.
     */
    private fun CreateResultPage.imageSources() = allViews().mapNotNull { it.attr.getProp("src") as? String }

    @Test
    fun aCreatedTaskIsPolledToSuccess_itsCardsShowTheServersImages_andOpenPreviewAndEdit() {
        val taskId = createTask("橘猫")
        val (activity, page) = openResult(taskId)
        // The first answers say queued, then generating; the page polls every 3 s meanwhile
        settle { page.cards.isNotEmpty() }
        assertEquals(CreationResultTaskStatus.GENERATING, page.cards.first().status)
        // settle keeps advancing the clock, so the 3 s polls continue until every card reports
        // success.
        settle { page.cards.all { it.status == CreationResultTaskStatus.SUCCESS } }

        // The server's preview urls, in sub_tasks order, to compare with the cards in the same
        // order.
        val served = task(taskId).optJSONArray("sub_tasks")!!.let { subs ->
            (0 until subs.length()).map { subs.optJSONObject(it)!!.optJSONObject("result_info")!!.optJSONObject("resource")!!.optString("preview_cdn_url") }
        }
        assertEquals(2, served.size)
        assertTrue(served.all { it.startsWith(server.url + "/files/") })
        // Cards keep the server's order, which is why served[1] is card 1's image in the preview
        // check below.
        assertEquals(served, page.cards.map { it.previewUrl })
        assertTrue(page.imageSources().containsAll(served))

        // A finished card opens the asset preview of its own sub task
        page.allViews().first { it.attr.getProp("src") == served[1] }.dispatchEvent("click")
        val preview = activity.started("asset_preview")
        assertEquals(taskId, preview.optString("taskId"))
        assertEquals(page.cards[1].taskId, preview.optString("subTaskId"))

        // Edit goes back to the generation page with the task to load
        page.tap("重新编辑")
        // Edit navigates only after some async work, so the test waits for a queued Intent before
        // reading it.
        settle { shadowOf(activity).peekNextStartedActivity() != null }
        val edit = activity.started("creation_generation_page")
        assertEquals("asset", edit.optString("creationType"))
        assertEquals(taskId, edit.optString("itemId"))
        assertEquals("橘猫", JSONObject(edit.optString("payloadJson")).optString("prompt"))
    }

    @Test
    fun aFailedTaskShowsItsFailure_andRegenerateCreatesASecondTask() {
        // With generationFails set, the backend fails the task, so every card ends FAILED.
        server.generationFails = true
        val taskId = createTask("橘猫")
        val (_, page) = openResult(taskId)
        settle { page.cards.isNotEmpty() && page.cards.all { it.status == CreationResultTaskStatus.FAILED } }
        assertEquals("生成失败，请稍后重试", page.cards.first().subtitle)
        assertTrue(page.findViewsByText("生成失败").isNotEmpty())

        // Cleared before the tap so that the task regenerate creates can succeed.
        server.generationFails = false
        page.tap("重新生成")
        settle { page.cards.isNotEmpty() && page.cards.all { it.status == CreationResultTaskStatus.SUCCESS } }
        assertEquals(2, page.cards.size)
        // Index 0 is taken as the newer task; the assertNotEquals against the first id checks that
        // ordering.
        val tasks = await { bridge.httpRequest("/api/v1/tasks/list", callbackFn = it) }.optJSONObject("body")!!.optJSONArray("data")!!
        assertEquals(2, tasks.length())
        val newTask = tasks.optJSONObject(0)!!
        assertNotEquals(taskId, newTask.optString("task_id"))
        assertEquals("橘猫", newTask.optJSONObject("payload_info")!!.optString("prompt"))
        assertTrue(page.imageSources().any { it.startsWith(server.url + "/files/") })
    }

    @Test
    fun newCreationOpensAnEmptyGenerationPage_andMyAssetsTheAssetTab() {
        val (activity, page) = openResult(createTask("橘猫"))
        page.tap("新的创作")
        settle { shadowOf(activity).peekNextStartedActivity() != null }
        val create = activity.started("creation_generation_page")
        // creationType "none" and an empty itemId mean nothing to load, while the task and sub
        // task types are carried through from the result page.
        assertEquals(listOf("none", "", 48, 95),
            listOf(create.optString("creationType"), create.optString("itemId"), create.optInt("taskType"), create.optInt("subTaskType")))

        page.tap("我的资产")
        settle { shadowOf(activity).peekNextStartedActivity() != null }
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals("main_tab", intent.getStringExtra("pageName"))
        // My assets opens the main tab with event data naming the asset tab, and the result page
        // finishes itself.
        val notify = JSONObject(intent.getStringExtra("pagerEventData")!!)
        assertEquals(listOf("asset", "assets", "created"), listOf(notify.optString("tab"), notify.optString("topTab"), notify.optString("action")))
        assertTrue(activity.isFinishing)
    }

    /** The redraw page as the home tab opens it, with a picked 64x48 image uploaded and audited. */
    private fun openRedrawWithPickedImage(): Pair<KuiklyRenderActivity, RedrawPage> {
        // source "home" is the page data the home tab opens the redraw page with.
        val activity = host("redraw_page", org.json.JSONObject().put("source", "home"))
        val page = PagerManager.livePagers().last() as RedrawPage
        // Tapping the upload placeholder opens an action sheet, and button index 1 is the entry
        // that starts the picker activity checked below.
        page.allViews().first { it.attr.getProp("src") == "assets://common/redraw_page/redraw_upload_image.png" }.dispatchEvent("click")
        page.findViews(ActionSheetView::class.java).single().event.fireEvent("clickActionButton", json("index" to 1))
        // A 64x48 PNG in the cache dir; these sizes are asserted after the upload and reused in
        // the marker math.
        val picked = File(app.cacheDir, "redraw.png").apply { writeBytes(placeholderPng(64, 48, "redraw")) }
        // The Intent the render activity started is replayed into a real picker activity.
        val picker = Robolectric.buildActivity(KuiklyImagePickerActivity::class.java, shadowOf(activity).nextStartedActivity)
            .also { it.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar) }.setup().get()
        val request = shadowOf(picker).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(picker).nextStartedActivity.action)
        // Answering the picker's GET_CONTENT request with RESULT_OK and the file's uri stands for
        // the user choosing that file.
        shadowOf(picker).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        // Waits for both an image on the page and the end of the upload and audit, so pageData
        // holds the uploaded size.
        settle { page.vm.hasSourceImage() && !page.vm.isUploadingRedrawImage }
        assertEquals(64, page.vm.pageData.width)
        assertEquals(48, page.vm.pageData.height)
        return activity to page
    }

    /** Taps marker [id]'s badge, types [text] into the edit input and presses Done. */
    private fun RedrawPage.describe(id: Int, text: String) {
        // A marker's badge shows its id as text, so tapping the id opens that marker's editor.
        tap(id.toString())
        val input = findViews(InputView::class.java).single()
        input.event.fireEvent("textDidChange", json("text" to text))
        // textDidChange fills the draft and inputReturn submits it for the audit.
        input.event.fireEvent("inputReturn", json("text" to text))
        // Returns once the editor closes (text accepted), or once the audit has finished and the
        // draft no longer equals the typed text.
        settle { vm.editingMarkerId == null || !vm.isEditAuditLoading && vm.draftText != text }
    }

    private fun RedrawPage.pan(id: Int, state: String, x: Float, y: Float) {
        // The badge is dragged with page coordinates in the pan event's data.
        findViewsByText(id.toString()).first().dispatchEvent("pan", json("state" to state, "pageX" to x, "pageY" to y))
    }

    @Test
    fun aRedrawWithTwoMarkersCreatesATaskCarryingTheirTextsAndPositions() {
        val (activity, page) = openRedrawWithPickedImage()
        page.tap("标记")
        page.tap("标记")
        // Each tap on the mark button adds a marker with the next id, starting at 1.
        assertEquals(listOf(1, 2), page.vm.markers.map { it.id })
        page.describe(1, "把帽子换成红色")
        page.describe(2, "去掉背景里的人")

        // Marker 2 is dragged a quarter of the image to the right
        val frame = page.vm.imageFrame
        // Centre of the shown image frame in page coordinates, where the drag starts.
        val x = frame.left + frame.width / 2
        val y = frame.top + frame.height / 2
        page.pan(2, "start", x, y)
        // A quarter of the frame's width on screen is a quarter of the image, 64 / 4 = 16 px.
        page.pan(2, "move", x + frame.width / 4, y)
        page.pan(2, "end", x + frame.width / 4, y)

        page.tap("立即生成")
        settle { shadowOf(activity).peekNextStartedActivity() != null }
        val result = activity.started("creation_result_page")
        // assetGenerate marks a result page opened from an asset edit, and the target width is the
        // uploaded image's 64 px.
        assertTrue(result.optBoolean("assetGenerate"))
        assertEquals(64, result.optInt("initialTargetWidth"))
        val payload = task(result.optString("taskId")).optJSONObject("payload_info")!!
        assertEquals(page.vm.pageData.assetId, payload.optString("resource_id"))
        val markers = payload.optJSONArray("markers")!!
        assertEquals(2, markers.length())
        // Positions are in image pixels: marker 1 stays at the centre of 64x48, (32, 24), and
        // marker 2 moves 16 px right, giving (48, 24).
        assertEquals(listOf("把帽子换成红色", 32, 24), markers.optJSONObject(0)!!.let { listOf(it.optString("action"), it.optInt("x"), it.optInt("y")) })
        assertEquals(listOf("去掉背景里的人", 48, 24), markers.optJSONObject(1)!!.let { listOf(it.optString("action"), it.optInt("x"), it.optInt("y")) })
    }

    @Test
    fun emptyOrRejectedMarkerTextsAndAFourthMarkerAreRefused_andAnExhaustedTrialShowsTheLimitSheet() {
        val (activity, page) = openRedrawWithPickedImage()
        page.tap("标记")
        // A text of only spaces is stored as empty, so canGenerate is false and tapping generate
        // starts nothing.
        page.describe(1, "   ")
        assertEquals("", page.vm.markers.single().text)
        assertFalse(page.vm.canGenerate())
        page.tap("立即生成")
        assertNull(shadowOf(activity).nextStartedActivity)

        // A text the audit rejects keeps the marker's old text and the editor open
        page.describe(1, "教你赌博必赢")
        assertEquals("", page.vm.markers.single().text)
        assertEquals(1, page.vm.editingMarkerId)
        // An inputReturn with no data closes the editor, which the settle below waits for.
        page.findViews(InputView::class.java).single().event.fireEvent("inputReturn")
        settle { page.vm.editingMarkerId == null }

        page.tap("标记")
        page.tap("标记")
        // The third tap tries a fourth marker, which is refused with a toast, so the count stays
        // at 3.
        page.tap("标记")
        assertEquals(3, page.vm.markers.size)
        assertEquals("仅支持添加3个标记", latestToast())

        // Long-pressed and dropped on the delete target, a marker goes away
        val dropX = page.vm.pageWidth / 2
        // Drop point at the bottom centre, 40 above the safe area, where the delete target is
        // expected.
        val dropY = page.vm.pageHeight - page.vm.bottomSafeArea - 40f
        page.findViewsByText("3").first().dispatchEvent("longPress", json("state" to "start", "pageX" to dropX, "pageY" to 300f))
        // A long press that starts on marker 3 and ends on the drop point deletes it, leaving ids
        // 1 and 2.
        page.findViewsByText("3").first().dispatchEvent("longPress", json("state" to "end", "pageX" to dropX, "pageY" to dropY))
        assertEquals(listOf(1, 2), page.vm.markers.map { it.id })

        page.describe(1, "把帽子换成红色")
        page.describe(2, "去掉背景里的人")
        // With no free tries left, submitting shows the limit sheet instead of navigating.
        server.guestFreeTries = 0
        assertTrue(page.findViews(CreationExperienceLimitSheetOverlayView::class.java).isEmpty())
        page.tap("立即生成")
        settle { page.vm.showCreationExperienceLimitSheet }
        // Waiting for the submit to end as well means the overlay count is read after the page has
        // rendered the sheet.
        settle { !page.vm.isSubmitting }
        assertEquals(1, page.findViews(CreationExperienceLimitSheetOverlayView::class.java).size)
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
