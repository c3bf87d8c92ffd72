/*
 * Exercises the inspiration feed page under Robolectric against a MiravikBackend that each test
 * seeds with ranked creatives or a published work. An interceptor added to RxHttpInit records the
 * path and JSON body of every request, so tests can check which filters and page indexes were
 * sent. Each test logs in through a blank BasePager's bridge, then opens inspiration_list. It
 * waits until each of the five tab lists shows a waterfall list or the 暂无内容 text, then clicks by
 * text and reads the cards' debugAssetId values in display order. waitFor runs the main looper
 * while network callbacks arrive on other threads.
 */
package com.miravik.kuikly.shared.pages.inspiration

import android.content.Intent
import android.os.Looper
import com.hjq.toast.Toaster
import com.miravik.backend.MiravikBackend
import com.miravik.kuikly.container.KuiklyRenderActivity
import com.miravik.kuikly.result.KuiklyPageContract
import com.miravik.kuikly.shared.base.BasePager
import com.miravik.kuikly.shared.base.BridgeModule
import com.miravik.kuikly.shared.components.inspiration.inspirationDetail.InspirationCardView
import com.miravik.kuikly.shared.components.inspiration.inspirationList.InspirationListView
import com.miravik.kuikly.shared.utils.InspirationSharedDataCache
import com.obvodor.core.ObvoDor
import com.obvodor.core.net.NetUrl
import com.obvodor.core.net.RxHttpInit
import com.tencent.kuikly.core.base.DeclarativeBaseView
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.dispatchEvent
import com.tencent.kuikly.core.base.findViews
import com.tencent.kuikly.core.base.findViewsByText
import com.tencent.kuikly.core.manager.BridgeManager
import com.tencent.kuikly.core.manager.PagerManager
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.pager.Pager
import com.tencent.kuikly.core.views.ActionSheetView
import com.tencent.kuikly.core.views.InputView
import com.tencent.kuikly.core.views.ModalView
import com.tencent.kuikly.core.views.ScrollParams
import com.tencent.kuikly.core.views.WaterfallListView
import okhttp3.Interceptor
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The inspiration feed ("inspiration_list" in the KuiklyRenderActivity the app's navigator opens)
 * against the backend replacement holding the rankings and published works the test creates.
 */
@RunWith(RobolectricTestRunner::class)
class InspirationListPageTest {
    /**
     * A fresh backend for each test method; tearDown stops it.
     */
    private val server = MiravikBackend().start()
    private val app = RuntimeEnvironment.getApplication()

    /** path to JSON body of each request the app's client sent */
    private val sent = mutableListOf<Pair<String, org.json.JSONObject>>()
    /**
     * Runs on OkHttp's threads. The body is copied into a Buffer to read it, and bodies that are
     * not JSON (form-encoded or empty) are stored as an empty object.
     */
    private val recorder = Interceptor { chain ->
        val request = chain.request()
        val body = request.body?.let { b -> Buffer().also { b.writeTo(it) }.readUtf8() }.orEmpty()
        // The lock matters because requests read the list from the test thread while requests are
        // still being recorded.
        synchronized(sent) { sent += request.url.encodedPath to (runCatching { org.json.JSONObject(body) }.getOrNull() ?: org.json.JSONObject()) }
        // The request proceeds unchanged.
        chain.proceed(request)
    }

    private class BridgePage : BasePager() {
        override fun body(): ViewBuilder = {}
    }

    @Before
    fun setUp() {
        System.setProperty("miravik.server", server.url)
        ObvoDor.init(app)
        NetUrl.initEnvironment(app)
        // Added before RxHttpInit.init and removed in tearDown, so the recorder is on only for
        // this test.
        RxHttpInit.extraInterceptors += recorder
        RxHttpInit.init(app)
        Toaster.init(app)
        // The feeds' cache lives as long as the process, so one test's lists would show in the next
        InspirationSharedDataCache.clearAll()
    }

    @After
    fun tearDown() {
        RxHttpInit.extraInterceptors -= recorder
        System.clearProperty("miravik.server")
        server.stop()
    }

    /**
     * Each round runs only the work already due on the main looper, without advancing its clock,
     * and the final idle lets work posted by the last callback finish before the caller reads
     * views.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun json(vararg pairs: Pair<String, Any?>) = JSONObject().apply { pairs.forEach { (k, v) -> put(k, v) } }

    /** The login pages' requests and notifyLoginSuccess, from a page of their own; returns its bridge. */
    private fun login(phone: String): BridgeModule {
        var page: Pager? = null
        // The router keeps the pager it creates, so its HRBridgeModule can send the login requests
        // once setup has run.
        BridgeManager.registerPageRouter("login_for_test") { BridgePage().also { page = it } }
        Robolectric.buildActivity(KuiklyRenderActivity::class.java, KuiklyPageContract.createRenderIntent(app, "login_for_test"))
            .also { it.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar) }.setup()
        val bridge = page!!.acquireModule<BridgeModule>("HRBridgeModule")
        // Runs a callback-style bridge call and waits until its callback has stored a result.
        fun call(block: ((JSONObject) -> Unit) -> Unit): JSONObject {
            var result: JSONObject? = null
            block { result = it }
            waitFor("a bridge callback") { result != null }
            return result!!
        }
        // Requests an SMS code, then trades the code the backend issued for this phone for tokens
        // in a form-encoded password grant; neither request needs a token.
        call { bridge.httpRequest("/api/v1/sms/create", "POST", json("phone" to phone, "ticket" to "t", "randstr" to "r", "type" to 1),
            requiresToken = false, callbackFn = it) }
        val tokens = call { bridge.httpRequest("/api/v1/auth/token", "POST",
            json("grant_type" to "password", "username" to phone, "password" to server.smsCode(phone)),
            json("Content-Type" to "application/x-www-form-urlencoded"), requiresToken = false, callbackFn = it) }
            .optJSONObject("body")!!
        // The tokens go to notifyLoginSuccess, and the bridge is returned so a test can go on
        // making requests as this user.
        call { bridge.notifyLoginSuccess(json("accessToken" to tokens.optString("access_token"),
            "refreshToken" to tokens.optString("refresh_token"), "expiresIn" to tokens.optInt("expires_in")), it) }
        return bridge
    }

    /** Opens inspiration_list as the app's navigator does, and waits for its first pages. */
    private fun openFeed(): Pair<KuiklyRenderActivity, Pager> {
        val controller = Robolectric.buildActivity(KuiklyRenderActivity::class.java,
            KuiklyPageContract.createRenderIntent(app, "inspiration_list"))
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
        val activity = controller.setup().get()
        // The newest live pager is the feed; the login pager was created before it.
        val page = PagerManager.livePagers().last()
        // Clicks would miss tabs that have not rendered yet, so all five, indexes 0 to 4, must
        // show content or their empty state first.
        waitFor("the first pages of the five feeds") { (0..4).all { loaded(page, it) } }
        return activity to page
    }

    /**
     * Throws if no list for the tab exists, so loaded checks with any before calling it.
     */
    private fun list(page: Pager, tab: Int) = page.findViews(InspirationListView::class.java).first { it.attr.tabIndex == tab }

    /**
     * A tab counts as loaded once its list shows either a WaterfallListView or the 暂无内容 text.
     */
    private fun loaded(page: Pager, tab: Int) = page.findViews(InspirationListView::class.java).any { it.attr.tabIndex == tab } &&
        (list(page, tab).findViews(WaterfallListView::class.java).isNotEmpty() || list(page, tab).findViewsByText("暂无内容").isNotEmpty())

    /** The asset ids of the cards the list of data tab [tab] shows, top to bottom. */
    private fun cards(page: Pager, tab: Int) = list(page, tab).findViews(InspirationCardView::class.java).map { it.attr.debugAssetId }

    private fun click(root: DeclarativeBaseView<*, *>, text: String) =
        assertTrue("no click for \"$text\"", root.findViewsByText(text).first().dispatchEvent("click"))

    /**
     * Matches on path suffix under the lock and keeps recording order, so last() is the newest
     * matching request.
     */
    private fun requests(path: String) = synchronized(sent) { sent.filter { it.first.endsWith(path) }.map { it.second } }

    @Test
    fun theRankingTabShowsTheServersRankingInItsOrder() {
        login("13800000101")
        // Added in an order different from their ctr, so only a ranking sorted by ctr shows high,
        // mid, low.
        val low = server.addCreative("低分", ctr = 0.01)
        val high = server.addCreative("高分", ctr = 0.09)
        val mid = server.addCreative("中分", ctr = 0.05)
        val (_, page) = openFeed()

        click(page, "图片")
        // The 图片 tab's list has tab index 3.
        assertEquals(listOf(high, mid, low), cards(page, 3))
        // The image ranking request is picked out of all ranking requests by its creative_type.
        assertEquals("CREATIVE_TYPE_IMAGE", requests("/api/v1/inspiration/ranking_list/get").first { it.optString("creative_type") == "CREATIVE_TYPE_IMAGE" }
            .optString("creative_type"))
    }

    @Test
    fun anIndustryFilterIsSentAndOnlyItsItemsShow() {
        login("13800000102")
        // Two creatives in different industries; only the one under secondary industry 101 should
        // pass the filter.
        val clothes = server.addCreative("服饰素材", industryId = 1, secondIndustryId = 101, ctr = 0.02)
        server.addCreative("游戏素材", industryId = 2, secondIndustryId = 201, ctr = 0.03)
        val (_, page) = openFeed()
        click(page, "图片")
        assertEquals(2, cards(page, 3).size)

        click(page, "筛选")
        click(page, "电商")
        click(page, "服饰鞋包")
        click(page, "确定")
        // Applying the filter reloads the list, so the test waits until it shows exactly the
        // clothing creative.
        waitFor("the filtered page") { cards(page, 3) == listOf(clothes) }

        val filtered = requests("/api/v1/inspiration/ranking_list/get").last()
        // The filter goes out as the secondary industry id, as a string.
        assertEquals("101", filtered.getJSONArray("industry_id_list").getString(0))
    }

    @Test
    fun searchingASecondaryOfAnotherIndustryListsItUnderItsOwnIndustry() {
        login("13800000106")
        server.addCreative("服饰素材", industryId = 1, secondIndustryId = 101, ctr = 0.02)
        val game = server.addCreative("游戏素材", industryId = 2, secondIndustryId = 201, ctr = 0.03)
        val (_, page) = openFeed()
        click(page, "图片")

        click(page, "筛选")
        click(page, "电商")
        click(page, "搜索行业")
        // The search field is found by its placeholder; inputReturn submits 休闲 as the keyboard's
        // return key would.
        page.findViews(InputView::class.java).single { it.attr.getProp("placeholder") == "搜索行业" }
            .event.fireEvent("inputReturn", json("text" to "休闲"))
        // 休闲游戏 is listed by the search even though 电商 was the industry opened, and choosing it
        // filters down to the game creative.
        click(page, "休闲游戏")
        click(page, "确定")
        waitFor("the filtered page") { cards(page, 3) == listOf(game) }
    }

    @Test
    fun aMaskTapAfterLeavingSearchByTheOverlayClosesTheFilterSheet() {
        login("13800000107")
        val (_, page) = openFeed()
        click(page, "图片")
        click(page, "筛选")
        // The filter sheet is the action sheet that contains 确定; its losing that text later shows
        // that it closed.
        val sheet = page.findViews(ActionSheetView::class.java).single { it.findViewsByText("确定").isNotEmpty() }

        click(page, "搜索行业")
        val overlay = page.findViews(ModalView::class.java).single { modal -> modal.findViews(InputView::class.java).isNotEmpty() }
        // Tapping the overlay's first child leaves the search overlay.
        assertTrue(overlay.childViews.first().dispatchEvent("click"))
        // A later tap on the sheet's own mask, past the one-shot suppression of the overlay tap
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        // clickBackgroundMask is the event a tap on the sheet's mask sends.
        assertTrue(sheet.dispatchEvent("clickBackgroundMask"))
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(emptyList<Any>(), sheet.findViewsByText("确定"))
    }

    @Test
    fun reachingTheBottomLoadsTheNextPageAndAppendsIt() {
        login("13800000103")
        // The ctr falls from 0.19 for item 1 (0.2 - 0.01) to 0.08 for item 12, so ids is already
        // in ranking order.
        val ids = (1..12).map { server.addCreative("素材$it", ctr = 0.2 - it * 0.01) }
        val (_, page) = openFeed()
        click(page, "图片")
        // The first page holds 10 cards.
        assertEquals(ids.take(10), cards(page, 3))

        list(page, 3).findViews(WaterfallListView::class.java).single().event
            .fireEvent("scroll", ScrollParams(0f, 3000f, 375f, 3600f, 375f, 700f, false))
        waitFor("the second page") { cards(page, 3).size == 12 }

        assertEquals(ids, cards(page, 3))
        // The newest ranking request asked for page_index 2.
        assertEquals(2, requests("/api/v1/inspiration/ranking_list/get").last().getInt("page_index"))
    }

    @Test
    fun makeSameOpensTheGenerationPageWithTheCardsPrompt() {
        val bridge = login("13800000104")
        val assetId = publishWork(bridge, "海边的橘猫，夕阳")
        val (activity, page) = openFeed()
        click(page, "AI 灵感广场")
        // The published work appears on tab 0, the AI 灵感广场 list.
        assertEquals(listOf(assetId), cards(page, 0))

        click(list(page, 0), "做同款")
        var started: Intent? = null
        // nextStartedActivity consumes the intent it returns, so the first non-null one is kept in
        // started.
        waitFor("the generation page") { shadowOf(activity).nextStartedActivity?.also { started = it } != null }

        assertEquals("creation_generation_page", started!!.getStringExtra("pageName"))
        val pageData = org.json.JSONObject(started!!.getStringExtra("pageData")!!)
        assertEquals("inspiration_list_make_same", pageData.getString("entrySource"))
        // payloadJson is a JSON string inside the page data, parsed again to read the card's
        // prompt.
        assertEquals("海边的橘猫，夕阳", org.json.JSONObject(pageData.getString("payloadJson")).getString("prompt"))
    }

    @Test
    fun anEmptyRankingShowsTheEmptyState() {
        login("13800000105")
        val (_, page) = openFeed()

        // With nothing seeded, tabs 2 to 4 show no cards and exactly one empty-state text each.
        for (tab in 2..4) {
            assertEquals(emptyList<String>(), cards(page, tab))
            assertEquals(1, list(page, tab).findViewsByText("暂无内容").size)
        }
    }

    /** A generation task with [prompt] run to its end, its work published: what the AI square lists. */
    private fun publishWork(bridge: BridgeModule, prompt: String): String {
        // Like login's helper, but returns the body of the server's reply from the callback
        // result.
        fun call(block: ((JSONObject) -> Unit) -> Unit): JSONObject {
            var result: JSONObject? = null
            block { result = it }
            waitFor("a bridge callback") { result != null }
            return result!!.optJSONObject("body")!!
        }
        // Creates a text-to-image task as the logged-in user; its task_id is what the polling
        // below reads.
        val taskId = call { bridge.httpRequest("/api/v1/tasks/create", "POST", json("task_type" to "TASK_TYPE_GEN_IMAGE",
            "task_sub_type" to "TASK_SUB_TYPE_TEXT_GEN_IMAGE", "payload_info" to json("prompt" to prompt)), callbackFn = it) }
            .optJSONObject("data")!!.optString("task_id")
        var assetId = ""
        // Polls tasks/get until the first sub task's result carries a resource id; each poll waits
        // for its callback through waitFor.
        while (assetId.isEmpty()) {
            val task = call { bridge.httpRequest("/api/v1/tasks/get?task_id=$taskId", "GET", callbackFn = it) }.optJSONObject("data")!!
            assetId = task.optJSONArray("sub_tasks")!!.optJSONObject(0)!!.optJSONObject("result_info")?.optJSONObject("resource")
                ?.optString("id").orEmpty()
        }
        // Setting is_share to true publishes the asset, which is what the AI square lists.
        call { bridge.httpRequest("/api/v1/assets/update", "POST", json("asset_id" to assetId, "is_share" to true), callbackFn = it) }
        return assetId
    }
}
