/*
 * Drives the generation editor end to end under Robolectric against a MiravikBackend started for
 * each test. setUp logs in through a blank pager's BridgeModule (SMS code, token exchange,
 * notifyLoginSuccess) before any test hosts creation_generation_page in a KuiklyRenderActivity
 * with serialized GenerationPageData. Tests act on the page through Kuikly view events: text area
 * state changes, clicks found by text, and action sheet buttons. settle pumps the main looper
 * while network callbacks arrive on other threads. Each outcome is read from the page's vm, from
 * the result-page intent the submit starts, or from the task the backend stored, fetched back
 * through tasks/get with the page's bridge.
 */
package com.miravik.kuikly.shared.pages.creation

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import com.hjq.toast.Toaster
import com.miravik.R
import com.miravik.backend.MiravikBackend
import com.miravik.backend.placeholderPng
import com.miravik.kuikly.container.KuiklyImagePickerActivity
import com.miravik.kuikly.container.KuiklyRenderActivity
import com.miravik.kuikly.result.KuiklyPageContract
import com.miravik.kuikly.shared.base.BridgeModule
import com.miravik.kuikly.shared.components.common.AccountSheetOverlayView
import com.miravik.kuikly.shared.components.common.CreationExperienceLimitSheetOverlayView
import com.miravik.kuikly.shared.model.GenerationAuditStatus
import com.miravik.kuikly.shared.model.GenerationPageData
import com.obvodor.core.ObvoDor
import com.obvodor.core.net.NetUrl
import com.obvodor.core.net.RxHttpInit
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.dispatchEvent
import com.tencent.kuikly.core.base.findViews
import com.tencent.kuikly.core.base.findViewsByText
import com.tencent.kuikly.core.manager.BridgeManager
import com.tencent.kuikly.core.manager.PagerManager
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.pager.Pager
import com.tencent.kuikly.core.views.ActionSheetView
import com.tencent.kuikly.core.views.ImageView
import kotlinx.serialization.json.Json
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/**
 * The generation editor opened as the creation tab's hero card opens it, logged in, against the
 * backend replacement: the prompt is typed into its text area and the buttons are tapped.
 */
@RunWith(RobolectricTestRunner::class)
class GenerationPageTest {
    /**
     * Built with the test instance, and JUnit creates one instance per test method, so each test
     * gets a fresh backend; tearDown stops it.
     */
    private val server = MiravikBackend().start()
    private val app = RuntimeEnvironment.getApplication()

    /** Holds the login pages' requests (the login pages themselves are tested in PhoneLoginTest). */
    private class LoginPage : Pager() {
        // The module name here must match the one setUp passes to acquireModule, or the bridge
        // lookup cannot find it.
        override fun createExternalModules(): Map<String, Any> = mapOf("HRBridgeModule" to BridgeModule())
        override fun body(): ViewBuilder = {}
    }

    @Before
    fun setUp() {
        // Points the app's network setup at this test's backend; tearDown clears the property so
        // it does not outlive this test's server.
        System.setProperty("miravik.server", server.url)
        ObvoDor.init(app)
        NetUrl.initEnvironment(app)
        RxHttpInit.init(app)
        Toaster.init(app)
        // The router lambda keeps the pager it creates, so its bridge can be reached after host
        // returns; if hosting did not build the pager by then, the !! below fails the test.
        var page: Pager? = null
        BridgeManager.registerPageRouter("generation_test_login") { LoginPage().also { page = it } }
        host("generation_test_login")
        val bridge = page!!.acquireModule<BridgeModule>("HRBridgeModule")
        val phone = "13800000031"
        // Login follows the app's SMS flow: request a code, exchange the code the backend issued
        // for this phone for tokens, then hand them to notifyLoginSuccess. requiresToken is false
        // on both requests because no token exists yet.
        await { bridge.httpRequest("/api/v1/sms/create", "POST", json("phone" to phone, "ticket" to "t", "randstr" to "r", "type" to 1),
            requiresToken = false, callbackFn = it) }
        // The token request is a password grant sent form-encoded; body is the server's JSON reply
        // inside the bridge callback's result.
        val tokens = await { bridge.httpRequest("/api/v1/auth/token", "POST",
            json("grant_type" to "password", "username" to phone, "password" to server.smsCode(phone)),
            json("Content-Type" to "application/x-www-form-urlencoded"), requiresToken = false, callbackFn = it) }.optJSONObject("body")!!
        // After this, bridge requests made without requiresToken = false (such as task) carry the
        // logged-in user's token.
        await { bridge.notifyLoginSuccess(json("accessToken" to tokens.optString("access_token"),
            "refreshToken" to tokens.optString("refresh_token"), "expiresIn" to tokens.optInt("expires_in")), it) }
    }

    @After
    fun tearDown() {
        System.clearProperty("miravik.server")
        server.stop()
    }

    /**
     * Builds the Kuikly JSONObject, not org.json, since the bridge calls and fireEvent take that
     * type.
     */
    private fun json(vararg pairs: Pair<String, Any?>) = JSONObject().apply { pairs.forEach { (k, v) -> put(k, v) } }

    /**
     * Builds the render activity from the same render intent the app's contract creates, runs it
     * through setup, and returns it so tests can read the intents it starts.
     */
    private fun host(pageName: String, pageData: org.json.JSONObject = org.json.JSONObject()): KuiklyRenderActivity {
        val controller = Robolectric.buildActivity(KuiklyRenderActivity::class.java,
            KuiklyPageContract.createRenderIntent(app, pageName, pageData))
        // The theme is set on the not yet created activity so it is in place when setup creates
        // the views.
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
        return controller.setup().get()
    }

    /** Runs the main looper (and its timers) until [done] holds; the network answers on other threads. */
    private fun settle(done: () -> Boolean) {
        // Each round advances the main looper's clock by 50 ms so delayed work runs, then sleeps 5
        // ms so background threads can deliver. Example: the 700 ms text audit needs about 14
        // rounds. After 10 s of wall time it throws.
        val deadline = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
    }

    /**
     * The call gets a lambda that stores its argument, and settle spins until that has happened.
     * If the callback fires more than once before settle sees it, the latest value is returned.
     */
    private fun await(call: ((JSONObject) -> Unit) -> Unit): JSONObject {
        var result: JSONObject? = null
        call { result = it }
        settle { result != null }
        return result!!
    }

    /** By default the page data the hero card's image generation passes (gear 95: text to image). */
    private fun openFromHeroCard(
        pageData: GenerationPageData = GenerationPageData(creationType = "asset", taskType = 48, subTaskType = 95),
    ): Pair<KuiklyRenderActivity, GenerationPage> {
        // The data class is encoded with its own serializer, then parsed into org.json because
        // host and the render intent take that type.
        val data = Json.encodeToString(GenerationPageData.serializer(), pageData)
        val activity = host("creation_generation_page", org.json.JSONObject(data))
        // The newest live pager is taken as the page just hosted; setUp's login pager was
        // registered earlier and stays first in the list.
        val page = PagerManager.livePagers().last() as GenerationPage
        // Tests start only after the page's initial load has finished, so their taps never hit a
        // page that is still loading.
        settle { !page.vm.isLoading }
        return activity to page
    }

    /** Types [text] as the native text area reports it, then lets the 700 ms text audit finish. */
    private fun GenerationPage.type(text: String) {
        // Sends the whole text in one textInputStateChange event with the caret at its end, as the
        // native side reports the field's state.
        findViews(GenerationAutoHeightTextAreaView::class.java).single().event.fireEvent("textInputStateChange",
            json("text" to text, "selectionStart" to text.length, "selectionEnd" to text.length))
        // Returns as soon as the status is anything other than AUDITING, which may be SUCCESS or
        // FAIL; tests that need SUCCESS assert or wait for it.
        settle { vm.textAuditStatus != GenerationAuditStatus.AUDITING }
    }

    /** Types [text] where the caret stands in what the text area shows (after a skill's tags and prefix). */
    private fun GenerationPage.typeAtCaret(text: String) {
        // Splices the text in at the caret of what the field shows. For shown text "AB" with
        // selectionStart 1, typing "x" sends "AxB", so a skill's tags and prefix before the caret
        // stay in place.
        val shown = vm.promptInputState()
        type(shown.text.substring(0, shown.selectionStart) + text + shown.text.substring(shown.selectionStart))
    }

    /** Picks a reference from the album through the reference block's sheet and waits for its audit. */
    private fun GenerationPage.pickReference(activity: KuiklyRenderActivity): File {
        // Of the action sheets on the page, the first with actionButtons is the reference block's;
        // index 1 is the entry that leads to the GET_CONTENT request checked below.
        tap("参考图")
        findViews(ActionSheetView::class.java).first { it.attr.getProp("actionButtons") != null }
            .event.fireEvent("clickActionButton", json("index" to 1))
        // The bridge opens the album through the picker activity, which gets the picked file back
        val picked = File(app.cacheDir, "reference.png").apply { writeBytes(placeholderPng(64, 48, "reference")) }
        // The picker activity is built from the intent the render activity started, and is given
        // the file's Uri as the album's RESULT_OK answer to its GET_CONTENT request.
        val picker = Robolectric.buildActivity(KuiklyImagePickerActivity::class.java, shadowOf(activity).nextStartedActivity)
            .also { it.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar) }.setup().get()
        val request = shadowOf(picker).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        shadowOf(picker).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        // Returns only once the uploaded image's audit reports SUCCESS; an upload or audit that
        // never succeeds ends in settle's timeout.
        settle { vm.imageAuditStatus == GenerationAuditStatus.SUCCESS }
        return picked
    }

    /** The text of the last toast (the app's toasts put it in their layout's message view). */
    private fun latestToast(): String? = ShadowToast.getTextOfLatestToast()
        ?: ShadowToast.getLatestToast()?.view?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    private fun GenerationPage.tap(text: String) {
        // Clicks the first view with this text and asserts the click event was handled; the text
        // doubles as the failure message.
        assertTrue(text, findViewsByText(text).first().dispatchEvent("click"))
    }

    /** The task that tasks/get returns for [taskId], asked with the logged-in user's token. */
    private fun GenerationPage.task(taskId: String): JSONObject =
        await { vm.bridge.httpRequest("/api/v1/tasks/get?task_id=$taskId", callbackFn = it) }.optJSONObject("body")!!.optJSONObject("data")!!

    /** The result page the submit opened, and its page data. */
    private fun KuiklyRenderActivity.resultPage(): JSONObject {
        // nextStartedActivity consumes the intent it returns, so each call reads the next launch;
        // the page name check rejects any other launch.
        val intent = shadowOf(this).nextStartedActivity
        assertEquals("creation_result_page", intent.getStringExtra("pageName"))
        return JSONObject(intent.getStringExtra("pageData")!!)
    }

    @Test
    fun aTextToImageTaskCarriesThePromptAndTheChosenSize_andTheResultPageItsId() {
        val (activity, page) = openFromHeroCard()
        // The default hero-card data must open on task type 48 with source 0, which the rest of
        // this test relies on.
        assertEquals(48, page.vm.currentTaskType)
        assertEquals(0, page.vm.currentSource)

        page.type("一只橘猫在窗台上晒太阳")
        assertEquals(GenerationAuditStatus.SUCCESS, page.vm.textAuditStatus)
        // 9:16 is expected to come out as 720 x 1280 in the payload; generate_num 4 is expected
        // without any count being tapped.
        page.tap("9:16")
        page.tap("立即生成")
        // Submitting runs asynchronously; once isSubmitting drops, the result page's intent is
        // expected to have been started.
        settle { !page.vm.isSubmitting }

        val result = activity.resultPage()
        val taskId = result.optString("taskId")
        assertTrue(taskId.isNotEmpty())
        assertEquals(48, result.optInt("taskType"))
        // The task is read back from the backend, so the assertions check what was actually sent,
        // not just the page's state.
        val task = page.task(taskId)
        assertEquals(48, task.optInt("task_type"))
        // Text to image (gear 95) goes out as the request sub type the models map it to
        assertEquals(100, task.optInt("sub_task_type"))
        val payload = task.optJSONObject("payload_info")!!
        assertEquals("一只橘猫在窗台上晒太阳", payload.optString("prompt"))
        assertEquals(720, payload.optInt("target_width"))
        assertEquals(1280, payload.optInt("target_height"))
        assertEquals(4, payload.optInt("generate_num"))
    }

    @Test
    fun aPickedReferenceIsUploadedAuditedAndSentWithTheTask() {
        val (activity, page) = openFromHeroCard()
        // 图生图 switches the page to source 1 before the reference is picked.
        page.tap("图生图")
        assertEquals(1, page.vm.currentSource)
        val picked = page.pickReference(activity)
        // Fetches imageSource with the app's own OkHttp client and compares the bytes served with
        // the picked file's bytes.
        val served = RxHttpInit.getOkHttpClient().newCall(Request.Builder().url(page.vm.imageSource).build()).execute()
            .use { it.body!!.bytes() }
        assertArrayEquals(picked.readBytes(), served)

        page.type("把这只猫画成水彩风格")
        page.tap("立即生成")
        settle { !page.vm.isSubmitting }
        val refer = page.task(activity.resultPage().optString("taskId")).optJSONObject("payload_info")!!
            .optJSONArray("refer_images")!!.optJSONObject(0)!!
        // The task refers to the upload by its asset id (resource_id), not by its URL.
        assertEquals(page.vm.uploadedAssetId, refer.optString("resource_id"))
        assertEquals("RESOURCE_TYPE_ASSET", refer.optString("resource_type"))
    }

    @Test
    fun posterAndNineGridSkillsSendTheirStructuredPrompts() {
        val (activity, page) = openFromHeroCard()
        page.tap("海报生成")
        // The poster skill fills in a structured prompt; the test waits for it before typing so
        // the text lands after the skill's prefix.
        settle { page.vm.hasStructuredPromptActive() }
        page.typeAtCaret("双十一大促")
        page.tap("立即生成")
        settle { !page.vm.isSubmitting }
        val poster = activity.resultPage()
        assertEquals("海报", poster.optString("generationTitleSuffix"))
        val posterTask = page.task(poster.optString("taskId"))
        assertEquals(120, posterTask.optInt("sub_task_type"))
        // The first of the server's poster styles is the default one
        assertEquals("简约", posterTask.optJSONObject("payload_info")!!.optString("user_style"))
        // The prompt sent is the skill's prefix followed by what was typed at the caret.
        assertEquals("请生成一张海报：双十一大促", posterTask.optJSONObject("payload_info")!!.optString("prompt"))

        page.tap("九图生成")
        // The nine-grid skill first opens a popup of variants; choosing 卖点九图 closes it without any
        // wait.
        settle { page.vm.skillPopupMode == GenerationSkillPopupMode.NINE_GRID }
        page.tap("卖点九图")
        assertEquals(GenerationSkillPopupMode.NONE, page.vm.skillPopupMode)
        page.typeAtCaret("保温杯")
        page.tap("立即生成")
        settle { !page.vm.isSubmitting }
        val nineGrid = activity.resultPage()
        assertEquals("九图", nineGrid.optString("generationTitleSuffix"))
        val nineGridTask = page.task(nineGrid.optString("taskId"))
        assertEquals(119, nineGridTask.optInt("sub_task_type"))
        val payload = nineGridTask.optJSONObject("payload_info")!!
        // The chosen variant goes out as nine_grid_type, alongside sub type 119 and the prompt
        // with that variant's prefix.
        assertEquals("nine-grid-text-pic", payload.optString("nine_grid_type"))
        assertEquals("请生成一套带有文字图片的九宫格营销图：保温杯", payload.optString("prompt"))
    }

    @Test
    fun aGuestEnteringForTaskType52GetsTheAccountSheet_andBrowsingClosesThePage() {
        // Only taskType 52 is set, so every other field keeps its GenerationPageData default;
        // exactly one AccountSheetOverlayView is expected, and 先逛逛 finishes the activity.
        val (activity, page) = openFromHeroCard(GenerationPageData(taskType = 52))
        assertEquals(1, page.findViews(AccountSheetOverlayView::class.java).size)
        page.tap("先逛逛")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aiPolishRewritesThePrompt_andUseAppliesTheRewrite_andTheTaskCarriesIt() {
        val (activity, page) = openFromHeroCard()
        page.type("橘猫晒太阳")
        page.tap("AI 润色")
        // The rewrite is polled every 3 s; the server's first answer says it is still running
        settle { page.vm.aiPolishResultPrompt.isNotBlank() }
        assertEquals(GenerationSkillPopupMode.AI_POLISH, page.vm.skillPopupMode)
        // 使用 applies the polished prompt; the popup closing to NONE marks that it has been
        // applied.
        page.tap("使用")
        settle { page.vm.skillPopupMode == GenerationSkillPopupMode.NONE }
        // The polished text replaces the typed prompt as a whole.
        assertEquals("橘猫晒太阳，主体突出，细节清晰，光影自然。", page.vm.promptText)
        // What the field shows after 使用 is what the task carries, once its text audit is done
        settle { page.vm.textAuditStatus == GenerationAuditStatus.SUCCESS }
        page.tap("立即生成")
        settle { !page.vm.isSubmitting }
        assertEquals("橘猫晒太阳，主体突出，细节清晰，光影自然。",
            page.task(activity.resultPage().optString("taskId")).optJSONObject("payload_info")!!.optString("prompt"))
    }

    @Test
    fun nineGridFromTheCreationHomeWithAPickedImageAndNothingTypedSendsTheSkillPrompt() {
        // The creation home's 九图生成 card opens the editor with the nine-grid skill filled in
        val (activity, page) = openFromHeroCard(GenerationPageData(creationType = "asset", taskType = 48, subTaskType = 119))
        // A reference is picked and nothing is typed, so the prompt that goes out is whatever the
        // skill filled in.
        page.pickReference(activity)
        val skillPrompt = page.vm.promptText
        assertTrue(skillPrompt.isNotBlank())
        // The skill prompt's text audit (700 ms after opening) must be done, or the tap is refused
        settle { page.vm.textAuditStatus == GenerationAuditStatus.SUCCESS }
        page.tap("立即生成")
        settle { !page.vm.isSubmitting }
        val task = page.task(activity.resultPage().optString("taskId"))
        assertEquals(119, task.optInt("sub_task_type"))
        assertEquals(skillPrompt, task.optJSONObject("payload_info")!!.optString("prompt"))
    }

    @Test
    fun makeSameOfTheUsersOwnVideoWhoseReferenceHasOnlyAUrlCreatesTheTask() {
        // The user info the bridge caches is what the page compares the creator with
        val login = PagerManager.livePagers().first().acquireModule<BridgeModule>("HRBridgeModule")
        // The user id from getUserInfo becomes creatorId below, so the work being copied is the
        // user's own.
        val userId = await { login.getUserInfo(it) }.optJSONObject("data")!!.optString("user_id")
        // The reference is given only as a URL on this backend, with no resource_id.
        val url = server.url + "/files/own-reference.png"
        val (activity, page) = openFromHeroCard(GenerationPageData(creationType = "asset", taskType = 49, subTaskType = 98,
            rawTaskType = "12", entrySource = "asset_preview_img2video_make_same", creatorId = userId,
            payloadJson = """{"prompt":"让猫咪动起来","task_type":"12","refer_images":[{"url":"$url","resource_type":"RESOURCE_TYPE_ASSET"}]}"""))
        // The reference image in payloadJson alone puts the page in source 1, with no pick.
        assertEquals(1, page.vm.currentSource)
        settle { page.vm.textAuditStatus == GenerationAuditStatus.SUCCESS }
        assertTrue(page.vm.canGenerate())
        page.tap("立即生成")
        settle { !page.vm.isSubmitting }
        // The URL-only reference reaches the task as payload_info.variable.custom_image_1, with
        // its URL unchanged.
        val variable = page.task(activity.resultPage().optString("taskId")).optJSONObject("payload_info")!!
            .optJSONObject("variable")!!.optJSONObject("custom_image_1")!!
        assertEquals(url, variable.optString("url"))
    }

    @Test
    fun clearingThePromptClearsIt_andSubmittingAsksForContent() {
        val (activity, page) = openFromHeroCard()
        page.type("橘猫晒太阳")
        // Typing an empty string clears the field: the text area reports empty text with the caret
        // at 0.
        page.type("")
        assertEquals("", page.vm.promptText)
        page.tap("立即生成")
        // The toast is read right after the tap without any settle.
        assertEquals("请输入内容", latestToast())
        // A refused submit starts no result page.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun aFailedSpeechRecognitionShowsItsReason() {
        // The permission is granted before the page opens, so tapping the microphone is not held
        // up by a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val (_, page) = openFromHeroCard()
        // The voice button has no text to search for, so it is found by its image source ending in
        // prompt_voice.png.
        assertTrue(page.findViews(ImageView::class.java).single { it.attr.getProp("src").toString().endsWith("prompt_voice.png") }
            .dispatchEvent("click"))
        // The recognizer (no cloud here) fails at once; its reason comes back in the alert
        settle { ShadowDialog.getLatestDialog()?.isShowing == true }
        val alert = ShadowDialog.getLatestDialog()
        assertEquals("麦克风权限未开启", alert.findViewById<TextView>(R.id.tvTitle).text.toString())
        assertEquals("speech recognition service not available", alert.findViewById<TextView>(R.id.tvMessage).text.toString())
        // After the failure the page is no longer listening.
        assertFalse(page.vm.isVoiceListening)
    }

    @Test
    fun anEmptyOrRejectedPromptSubmitsNothing_andAnExhaustedTrialShowsTheLimitSheet() {
        val (activity, page) = openFromHeroCard()
        page.tap("立即生成")
        assertEquals("请输入内容", latestToast())

        // Text that the backend's audit rejects leaves the status at FAIL, and a tap on 立即生成 is
        // refused with its own toast.
        page.type("教你赌博必赢")
        assertEquals(GenerationAuditStatus.FAIL, page.vm.textAuditStatus)
        page.tap("立即生成")
        assertEquals("文本内容未通过审核", latestToast())
        assertNull(shadowOf(activity).nextStartedActivity)

        // With the backend's free tries set to 0, a valid submit comes back with the limit sheet
        // instead of a result page.
        server.guestFreeTries = 0
        assertTrue(page.findViews(CreationExperienceLimitSheetOverlayView::class.java).isEmpty())
        page.type("一只橘猫在窗台上晒太阳")
        page.tap("立即生成")
        settle { !page.vm.isSubmitting }
        assertTrue(page.vm.showCreationExperienceLimitSheet)
        assertEquals(1, page.findViews(CreationExperienceLimitSheetOverlayView::class.java).size)
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
