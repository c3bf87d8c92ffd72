/*
 * Opens the artwork and material detail pages in KuiklyRenderActivity the way the app does,
 * through a share link handed to MainActivity or with a ranking item as page data, against a local
 * backend. Test data is made by calling the server directly over OkHttp with api and serverLogin.
 * The app's own session is set through a throwaway pager's bridge in login. waitFor idles the main
 * looper until a condition gives a non-null, non-false value and returns that value, so lookups
 * and server checks double as waits. The page under test is the live pager that appeared while its
 * activity was set up.
 */
package com.miravik.kuikly.shared.pages

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.hjq.toast.Toaster
import com.miravik.MainActivity
import com.miravik.backend.MiravikBackend
import com.miravik.kuikly.container.KuiklyRenderActivity
import com.miravik.kuikly.result.KuiklyPageContract
import com.miravik.kuikly.shared.base.BasePager
import com.miravik.kuikly.shared.base.BridgeModule
import com.miravik.kuikly.shared.components.common.ZoomableImageMaterialView
import com.miravik.kuikly.shared.components.material.MaterialVideoView
import com.obvodor.core.ObvoDor
import com.obvodor.core.net.NetUrl
import com.obvodor.core.net.RxHttpInit
import com.tencent.kuikly.core.base.DeclarativeBaseView
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.allViews
import com.tencent.kuikly.core.base.dispatchEvent
import com.tencent.kuikly.core.base.event.Event
import com.tencent.kuikly.core.manager.BridgeManager
import com.tencent.kuikly.core.manager.PagerManager
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.pager.Pager
import com.tencent.kuikly.core.views.VideoView
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The material and artwork detail pages in the KuiklyRenderActivity that the app opens (a share
 * link through MainActivity, a ranking item with its page data), against the backend replacement.
 */
@RunWith(RobolectricTestRunner::class)
class DetailPagesTest {
    /**
     * Started for each test instance and stopped in tearDown.
     */
    private val server = MiravikBackend().start()
    private val app = RuntimeEnvironment.getApplication()

    /**
     * An empty page used only for the bridge module that login acquires from it.
     */
    private class BridgePage : BasePager() {
        override fun body(): ViewBuilder = {}
    }

    @Before
    fun setUp() {
        // JVM-wide, so tearDown clears it; set before the init calls that follow.
        System.setProperty("miravik.server", server.url)
        ObvoDor.init(app)
        NetUrl.initEnvironment(app)
        RxHttpInit.init(app)
        Toaster.init(app)
    }

    @After
    fun tearDown() {
        System.clearProperty("miravik.server")
        server.stop()
    }

    /** Runs the main looper until [done] holds (the network answers on other threads). */
    private fun <T> waitFor(what: String, done: () -> T?): T {
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            // idle runs the tasks already due without moving the clock, so only posted answers and
            // immediate work run here.
            shadowOf(Looper.getMainLooper()).idle()
            // A Boolean false counts as not done, so Boolean checks work too; any other value ends
            // the wait and is returned, for example the view a lookup found.
            done()?.takeIf { it != false }?.let { return it }
            Thread.sleep(5)
        }
        // Reached after 10 s without a result; the message names what was awaited.
        throw AssertionError("timed out waiting for $what")
    }

    private fun open(intent: Intent): Pager {
        // Snapshot taken first, so the new pager is the one not in it, even while earlier pagers
        // are still alive.
        val before = PagerManager.livePagers().toSet()
        val controller = Robolectric.buildActivity(KuiklyRenderActivity::class.java, intent)
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
        controller.setup()
        // first throws if setting up the activity created no new pager.
        return PagerManager.livePagers().first { it !in before }
    }

    /** The Intent the app's navigator started. */
    private fun started(): Intent = checkNotNull(shadowOf(app).nextStartedActivity) { "no activity started" }

    /** A share link as the system hands it to MainActivity, and the detail page it opens. */
    private fun openLink(link: String): Pager {
        // An ACTION_VIEW Intent with the link as data, as the system delivers a deep link;
        // MainActivity must then start the render activity that started() picks up.
        Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup()
        return open(started())
    }

    /** Logs in as the login pages do (SMS code, tokens, then notifyLoginSuccess on a page's bridge). */
    private fun login(phone: String) {
        var page: Pager? = null
        // Each call registers the router again under the same name; the factory captures the pager
        // it builds for the bridge lookup below.
        BridgeManager.registerPageRouter("login_helper") { BridgePage().also { page = it } }
        open(KuiklyPageContract.createRenderIntent(app, "login_helper"))
        val bridge = page!!.acquireModule<BridgeModule>("HRBridgeModule")
        // The tokens come straight from the server, and only the notify step goes through the
        // app's bridge.
        val token = serverLogin(phone)
        var done: org.json.JSONObject? = null
        bridge.notifyLoginSuccess(JSONObject().put("accessToken", token.getString("access_token"))
            .put("refreshToken", token.getString("refresh_token")).put("expiresIn", token.getInt("expires_in"))) {
            // The Kuikly JSON answer is converted to org.json through its text, so waitFor
            // receives a non-null value.
            done = org.json.JSONObject(it.toString())
        }
        waitFor("login") { done }
    }

    /** An API call straight to the server, as the user whose token is [token]. */
    private fun api(path: String, token: String?, body: Any? = null): org.json.JSONObject {
        // Every path gets the "/intelligent" prefix; without a token, no Authorization header is
        // sent.
        val request = Request.Builder().url(server.url + "/intelligent" + path)
        token?.let { request.addHeader("Authorization", "Bearer $it") }
        // The body's type chooses the request: a FormBody is posted as a form, null makes a GET,
        // and anything else is posted as its toString() with a JSON content type.
        when (body) {
            is FormBody -> request.post(body)
            null -> request.get()
            else -> request.post(body.toString().toRequestBody("application/json".toMediaType()))
        }
        // use closes the response; the body is parsed as a JSON object.
        return RxHttpInit.getOkHttpClient().newCall(request.build()).execute().use { org.json.JSONObject(it.body!!.string()) }
    }

    private fun serverLogin(phone: String): org.json.JSONObject {
        // Requests a code and exchanges it through the password grant with the code the backend
        // reports for that phone.
        api("/api/v1/sms/create", null, org.json.JSONObject(mapOf("phone" to phone, "ticket" to "t", "randstr" to "r")))
        return api("/api/v1/auth/token", null, FormBody.Builder().add("grant_type", "password").add("username", phone)
            .add("password", server.smsCode(phone)!!).build())
    }

    private fun Pager.views(): List<DeclarativeBaseView<*, *>> = allViews()

    /**
     * Matches by file-name suffix, whatever path comes before it.
     */
    private fun Pager.image(name: String) = views().firstOrNull { it.attr.getProp("src")?.toString()?.endsWith(name) == true }

    private fun Pager.hasText(text: String) = views().any { it.attr.getProp("text") == text }

    /**
     * Asserts that a click handler took the event.
     */
    private fun Pager.click(view: DeclarativeBaseView<*, *>) = assertTrue(view.dispatchEvent(Event.CLICK, JSONObject()))

    /** A published image of another user, with the share link the server stored for it. */
    private fun authorsArtwork(height: Int = 64): Triple<String, String, String> {
        // The author logs in only on the server, so the app can be logged in as a different user.
        val author = serverLogin("13800000041").getString("access_token")
        val taskId = api("/api/v1/tasks/create", author, org.json.JSONObject(mapOf("task_type" to 48,
            "task_sub_type" to "TASK_SUB_TYPE_TEXT_GEN_IMAGE", "payload_info" to org.json.JSONObject(mapOf("prompt" to "一只猫",
                "generate_num" to 1, "target_width" to 64, "target_height" to height))))).getJSONObject("data").getString("task_id")
        // The backend moves a task forward as it is read, and only the last of the three reads is
        // used for the result resource.
        val task = (1..3).map { api("/api/v1/tasks/get?task_id=$taskId", author).getJSONObject("data") }.last()
        val assetId = task.getJSONArray("sub_tasks").getJSONObject(0).getJSONObject("result_info").getJSONObject("resource").getString("id")
        // The asset is shared first; the forward id created next is the shareKey the links carry.
        api("/api/v1/assets/update", author, org.json.JSONObject(mapOf("asset_id" to assetId, "is_share" to true)))
        val forwardId = api("/api/v1/assets/forward/create", author, org.json.JSONObject(mapOf("asset_id" to assetId,
            "forward_method" to "share_link"))).getJSONObject("data").getString("forward_id")
        val authorId = api("/api/v1/user/info/get", author).getJSONObject("data").getString("user_id")
        return Triple(assetId, forwardId, authorId)
    }

    @Test
    fun likingAnArtworkChangesItsCountOnTheServerAndThePage_andFollowingTheAuthorChangesTheFollowList() {
        val (assetId, forwardId, authorId) = authorsArtwork()
        login("13800000042")
        val page = openLink("miravik://inspiration/detail?shareKey=$forwardId")
        // The same user as the app login, so the server checks below read the viewer's own like
        // and follow state.
        val viewer = serverLogin("13800000042").getString("access_token")

        val like = waitFor("the like button") { page.image("artwork_detail_like.png") }
        page.click(like)
        // like_count comes back as a string, hence the comparison with "1".
        waitFor("the like on the server") { api("/api/v1/assets/get?asset_id=$assetId", viewer).getJSONObject("data")
            .getString("like_count") == "1" }
        waitFor("the count on the page") { page.hasText("1") && page.image("artwork_detail_like_active.png") != null }

        // The add badge on the avatar shows once the author's statistic says the viewer does not follow
        val add = waitFor("the follow badge") {
            // takeIf yields null until the badge's parent has opacity 1f, so waitFor keeps waiting
            // until it is shown.
            page.image("artwork_detail_avatar_add.png")?.takeIf { it.parentView?.attr?.getProp("opacity") == 1f }
        }
        page.click(add)
        waitFor("the follow on the server") {
            val following = api("/api/v1/user/following/list", viewer).getJSONArray("data")
            (0 until following.length()).any { following.getJSONObject(it).getString("account_id") == authorId }
        }
    }

    @Test
    fun ownWorksOpenedPastTheirEnd_showTheLastArtworkWithItsOwnerActions() {
        val (_, _, authorId) = authorsArtwork()
        login("13800000041")
        // The works list was opened at its fourth item; the author has one artwork left
        val page = open(KuiklyPageContract.createRenderIntent(app, "artwork_detail_page", org.json.JSONObject(mapOf(
            "source" to "asset_home", "enterSource" to "artwork_list", "accountId" to authorId, "index" to 3))))
        // The first view whose visibility prop is true is taken as the more button.
        val more = waitFor("the more button of the own artwork") { page.views().firstOrNull { it.attr.getProp("visibility") == true } }
        page.click(more)
        page.click(waitFor("the delete action") { page.views().firstOrNull { it.attr.getProp("text") == "删除" } })
        waitFor("the delete confirm") { page.hasText("确认删除作品") }
    }

    @Test
    fun aTallImageFitsTheScreenWhole() {
        val (assetId, forwardId, _) = authorsArtwork(height = 192)
        login("13800000044")
        val page = openLink("miravik://inspiration/detail?shareKey=$forwardId")
        // Read without a token; this watermarked url is the src the page's image must carry.
        val cdn = api("/api/v1/assets/get?asset_id=$assetId", null).getJSONObject("data").getString("watermarked_cdn_url")
        val image = waitFor("the artwork image") { page.views().firstOrNull { it.attr.getProp("src") == cdn } }
        // The 1:3 image is shown in contain mode: its box is at most the screen's height, so no part is cut off
        val box = generateSequence(image.parentView) { it.parentView }.first { it.attr.getProp("height") != null }
        assertTrue(box.attr.getProp("height") as Float <= page.pageData.pageViewHeight)
    }

    private fun rankingJson(title: String): String {
        // The ranking item whose title matches, passed as a JSON string in rankingData the way a
        // ranking list item opens its detail.
        val items = api("/api/v1/inspiration/ranking_list/get", null, org.json.JSONObject()).getJSONObject("data").getJSONArray("list")
        return (0 until items.length()).map { items.getJSONObject(it) }.first { it.getString("title") == title }.toString()
    }

    private fun openRanking(title: String): Pager = open(KuiklyPageContract.createRenderIntent(app, "material_detail_page",
        org.json.JSONObject(mapOf("lightStatusBar" to false, "rankingData" to rankingJson(title)))))

    /**
     * Whether the server has the ranking collected for the user with this token.
     */
    private fun collected(token: String, rankingId: String) = api("/api/v1/inspiration/ranking_detail/get", token,
        org.json.JSONObject(mapOf("ranking_id" to rankingId))).getJSONObject("data").getBoolean("collect")

    @Test
    fun collectingARankingItemIsStoredForANormalUser_andAGuestIsRefused() {
        // addCreative returns the ranking id; 25 000 exposures is what the page shows as "2W+".
        val rankingId = server.addCreative("春季上新", brand = "花间", exposure = 25_000, ctr = 0.04)
        login("13800000051")
        // The token is for the same user the app just logged in as, so the server state checked
        // below is this page's user.
        val guest = serverLogin("13800000051").getString("access_token")
        val guestPage = openRanking("春季上新")
        waitFor("the detail") { guestPage.hasText("2W+") }
        // The detail's floating zone holds the brand intro
        waitFor("the brand intro") { guestPage.hasText("花间") }
        // No collect text or icon for this user, and the server holds no collect for them.
        assertFalse(guestPage.hasText("收藏"))
        assertTrue(guestPage.image("collect.png") == null)
        assertFalse(collected(guest, rankingId))

        // Adding the second phone to advertiserPhones before it logs in is the step that separates
        // the two users.
        server.advertiserPhones += "13800000052"
        login("13800000052")
        val normal = serverLogin("13800000052").getString("access_token")
        val page = openRanking("春季上新")
        val collect = waitFor("the collect button") { page.image("collect.png") }
        page.click(collect)
        waitFor("the collect on the server") { collected(normal, rankingId) }
        waitFor("the collected icon") { page.image("collect-active.png") }
        // The second user's collect leaves the first user's flag unchanged.
        assertFalse(collected(guest, rankingId))
    }

    @Test
    fun aShareLinkOpensTheItemTheServerStoredUnderThatKey() {
        // A second item, so opening by key has to find the stored item rather than the first one.
        server.addCreative("别的素材", exposure = 900)
        val rankingId = server.addCreative("夏日限定", brand = "花间", exposure = 36_000, ctr = 0.02)
        login("13800000061")
        val page = openRanking("夏日限定")
        page.click(waitFor("the share button") { page.image("artwork_detail_share.png") })
        page.click(waitFor("the copy-link action") { page.views().firstOrNull { it.attr.getProp("text") == "复制链接" } })
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val copied = waitFor("the copied link") { clipboard.primaryClip?.getItemAt(0)?.text?.toString() }
        // The key is the path segment after "/s/", up to any query string.
        val key = Regex("/s/([^?]+)").find(copied)!!.groupValues[1]

        val opened = openLink("miravik://inspiration/detail?shareKey=$key&type=ranking")
        // The link's ranking comes back from the server with its detail: the 36 000 exposures of 夏日限定
        waitFor("the shared item's detail") { opened.hasText("3W+") }
        assertFalse(opened.hasText("加载中..."))
        // and its image, which the detail brings (the link carries ids only)
        val image = api("/api/v1/inspiration/ranking_detail/get", null, org.json.JSONObject(mapOf("ranking_id" to rankingId)))
            .getJSONObject("data").getJSONObject("image").getString("image_url")
        waitFor("the shared item's image") {
            opened.views().filterIsInstance<ZoomableImageMaterialView>().any { it.attr.imageUrl == image }
        }
    }

    @Test
    fun releasingAScrubNearTheEndOfAPlayingVideoKeepsTheProgressWhereItWasDropped() {
        // A 1920x1080 video item, which the detail page plays with a progress bar.
        server.addCreative("夏日视频", video = true, width = 1920, height = 1080)
        val page = openRanking("夏日视频")
        val video = waitFor("the video") { page.views().filterIsInstance<VideoView>().firstOrNull() }
        // The player reports the autoplayed video as playing
        video.event.fireEvent("playStateDidChanged", JSONObject().put("state", "PLAYING"))
        // The progress bar is the first view with a touch-down handler; the layout event gives it
        // a 300 wide frame.
        val bar = page.views().first { Event.TOUCH_DOWN in it.event.handlerEntries() }
        bar.event.fireEvent(Event.LAYOUT_FRAME_DID_CHANGE, JSONObject().put("width", 300).put("height", 122))
        // A drag on the 15 s video's bar, released at 14 s (1 s before the end)
        bar.event.fireEvent(Event.TOUCH_DOWN, JSONObject().put("x", 280))
        assertTrue(page.hasText("00:15"))
        bar.event.fireEvent(Event.TOUCH_UP, JSONObject().put("x", 280))
        // The player reports the resumed video as playing, then the user pauses it
        video.event.fireEvent("playStateDidChanged", JSONObject().put("state", "PLAYING"))
        val player = page.views().filterIsInstance<MaterialVideoView>().single()
        // The first clickable view inside the player toggles playback and pauses the video here.
        assertTrue(player.allViews().first { Event.CLICK in it.event.handlerEntries() }.event.fireEvent(Event.CLICK, JSONObject()))
        // Waits for any "… / 00:15" text, then asserts the position kept is the dropped 14 s.
        waitFor("the paused tip") { page.views().any { it.attr.getProp("text")?.toString()?.endsWith(" / 00:15") == true } }
        assertTrue(page.hasText("00:14 / 00:15"))
    }
}
