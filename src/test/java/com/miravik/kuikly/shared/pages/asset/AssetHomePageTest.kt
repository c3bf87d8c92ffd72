/*
 * Runs the asset home page (asset_home) in KuiklyRenderActivity against a MiravikBackend server
 * that each test instance starts and stops. Each test first builds server state through api calls:
 * it logs in accounts, runs generations to their end and shares some of them as works. It then
 * opens the page with navigator-built pageData and waits with until for the bridge's answers to
 * show as image sources or texts. Events that the page reacts to are sent into it the way its host
 * would send them: clicks, refresh state changes and the asset-home navigate broadcast.
 */
package com.miravik.kuikly.shared.pages.asset

import android.os.Looper
import com.hjq.toast.Toaster
import com.miravik.backend.MiravikBackend
import com.miravik.backend.api
import com.miravik.backend.login
import com.miravik.kuikly.asset.AssetKuiklyNavigator
import com.miravik.kuikly.container.KuiklyRenderActivity
import com.miravik.kuikly.result.KuiklyPageContract
import com.miravik.kuikly.shared.utils.buildAssetHomeNavigatePayload
import com.obvodor.core.ObvoDor
import com.obvodor.core.net.NetUrl
import com.obvodor.core.net.RxHttpInit
import com.obvodor.ext.util.mmkv
import com.tencent.kuikly.core.base.DeclarativeBaseView
import com.tencent.kuikly.core.base.allViews
import com.tencent.kuikly.core.base.dispatchEvent
import com.tencent.kuikly.core.base.findViews
import com.tencent.kuikly.core.base.findViewsByText
import com.tencent.kuikly.core.manager.PagerManager
import com.tencent.kuikly.core.pager.Pager
import com.tencent.kuikly.core.render.android.expand.module.sendKuiklyEvent
import com.tencent.kuikly.core.views.ImageView
import com.tencent.kuikly.core.views.RefreshView
import org.json.JSONObject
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
 * The asset home page ("asset_home") opened in KuiklyRenderActivity with the Intent the app's
 * navigator builds, its HRBridgeModule calls going through KRBridgeModule to the backend
 * replacement.
 */
@RunWith(RobolectricTestRunner::class)
class AssetHomePageTest {
    private val server = MiravikBackend().start()
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Points the app at this test's server before the network setup runs; tearDown clears it
        // so each test's server stands alone.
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

    /** A generation the logged-in user ran to its end: its image's asset id and url. */
    private fun generate(prompt: String): Pair<String, String> {
        // Creates a text-to-image task for the logged-in account and keeps its task_id.
        val taskId = api("/api/v1/tasks/create", JSONObject(mapOf("task_type" to "TASK_TYPE_GEN_IMAGE",
            "payload_info" to mapOf("prompt" to prompt, "task_sub_type" to "TASK_SUB_TYPE_TEXT_GEN_IMAGE"))))
            .getJSONObject("data").getString("task_id")
        var task = JSONObject()
        // The task is read three times and only the last answer is kept, because the tests expect
        // the server to finish the task by its third read.
        repeat(3) { task = api("/api/v1/tasks/get?task_id=$taskId").getJSONObject("data") }
        val resource = task.getJSONArray("sub_tasks").getJSONObject(0).getJSONObject("result_info").getJSONObject("resource")
        // The first sub-task's resource gives the asset id (used by share) and the CDN url, which
        // is the src the page's ImageView shows.
        return resource.getString("id") to resource.getString("cdn_url")
    }

    private fun share(assetId: String) =
        api("/api/v1/assets/update", JSONObject(mapOf("asset_id" to assetId, "is_share" to true)))

    /** A generation published as a work: the image's url. */
    private fun publishWork(prompt: String): String = generate(prompt).also { share(it.first) }.second

    private fun open(pageData: org.json.JSONObject): Pair<KuiklyRenderActivity, Pager> {
        val controller = Robolectric.buildActivity(KuiklyRenderActivity::class.java,
            KuiklyPageContract.createRenderIntent(app, "asset_home", pageData))
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
        val activity = controller.setup().get()
        // setup() runs the activity to resume, by which time its pager is the newest live one.
        return activity to PagerManager.livePagers().last()
    }

    /** Runs the main looper until [done] holds (the bridge answers from other threads). */
    private fun until(what: String, done: () -> Boolean) {
        // Waits at most 10 s; the label is put in the failure message.
        val deadline = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    private fun Pager.images(): List<String> =
        allViews().filterIsInstance<ImageView>().mapNotNull { it.attr.getProp("src") as? String }

    private fun Pager.tap(text: String) {
        val view: DeclarativeBaseView<*, *> = findViewsByText(text).first()
        // The assertion fails when no click handler took the event, for example when the label is
        // on a view that does not react to taps.
        assertTrue("$text takes no tap", view.dispatchEvent("click"))
    }

    @Test
    fun ownHomeShowsTheProfileAndTheWorks_andATopTabLoadsItsList() {
        // Another account publishes a work first, so the test can check that the own home leaves
        // it out.
        val otherWork = run { server.login("13800000022"); publishWork("其他人的作品") }
        val userId = server.login("13800000021")
        val work = publishWork("一只小猫")

        // buildAssetHomePageData with no arguments opens the home of the logged-in user.
        val (_, page) = open(AssetKuiklyNavigator.buildAssetHomePageData())
        // The user's own generations (the assets tab) under the profile loaded for the logged-in user
        until("the assets tab") { work in page.images() }
        assertEquals(1, page.findViewsByText("用户0021").size)
        assertEquals(1, page.findViewsByText("ID: $userId").size)
        assertTrue(otherWork !in page.images())

        // The works tab loads the published list (assets/share/list) of this account
        page.tap("作品")
        // The tap loads the published list, which draws a second ImageView with the work's url
        // next to the one already drawn in the assets tab.
        until("the works tab") { page.images().count { it == work } == 2 }
    }

    @Test
    fun aPublishedNotifyOpensTheWorksTabWithTheWorkAndThePopup() {
        server.login("13800000051")
        val (assetId, url) = generate("一只小狗")
        val (_, page) = open(AssetKuiklyNavigator.buildAssetHomePageData())
        until("the assets tab") { url in page.images() }

        // What the publish page posts once the work is shared, as the asset tab's host delivers it
        share(assetId)
        // Sends the same broadcast that the publish flow ends with, built by the shared payload
        // helper and asking for the works tab with all media.
        app.sendKuiklyEvent("miravik_asset_home_navigate", JSONObject(
            buildAssetHomeNavigatePayload(action = "published", assetId = assetId, topTab = "works", mediaTab = "all").toString()))
        // The check waits for the work's url to be drawn twice, which only happens once the works
        // list has loaded.
        until("the works tab") { page.images().count { it == url } == 2 }
        assertEquals(1, page.findViewsByText("快把创意分享给你的好友吧！").size)

        // The popup hides itself after 5 s and leaves the tree once its transition ends
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        until("the popup to go") { page.findViewsByText("快把创意分享给你的好友吧！").isEmpty() }
    }

    @Test
    fun aPullRefreshReloadsTheListAndTheHeaderSettles() {
        server.login("13800000053")
        val (_, first) = generate("一只小鸡")
        val (_, page) = open(AssetKuiklyNavigator.buildAssetHomePageData())
        until("the assets tab") { first in page.images() }

        // The second generation is made after the page's first load, so only a reload can show it.
        val (_, second) = generate("一只小鸭")
        val refresh = page.findViews(RefreshView::class.java).first()
        // Dispatches the state that a pull past the threshold produces; the refreshing header text
        // is in the tree as soon as the event returns.
        refresh.dispatchEvent("refreshStateDidChange", "REFRESHING")
        assertEquals(1, refresh.findViewsByText("刷新中...").size)
        until("the refreshed list") { second in page.images() }
        // The header goes back to its idle text once the reload has finished.
        until("the idle header") { refresh.findViewsByText("下拉刷新").size == 1 }
    }

    @Test
    fun followOnAnotherUsersHomeChangesTheBackend() {
        val otherId = server.login("13800000032")
        publishWork("他的作品")
        server.login("13800000031")
        // The pageData for another user's home, as the follow list builds it: the other user's id,
        // opened on the works tab with all media and no refresh on resume.
        val other = JSONObject().put("source", "profile_follow_list").put("pageMode", "other").put("targetUserId", otherId)
            .put("initialTopTab", "works").put("initialMediaTab", "all").put("needResumeRefresh", false)

        val (_, page) = open(other)
        until("the other user's profile") { page.findViewsByText("用户0032").isNotEmpty() }
        page.tap("立即关注")
        until("the follow") { page.findViewsByText("已关注").isNotEmpty() }
        // The server now records the second account as followed by the first, with one fan.
        val statistic = api("/api/v1/user/statistic/get?account_id=$otherId").getJSONObject("data")
        assertEquals("FOLLOW_TYPE_FOLLOWING", statistic.getString("follow_type"))
        assertEquals(1, statistic.getInt("fans_count"))
    }

    @Test
    fun loggedOutTheFollowAsksForLogin() {
        val otherId = server.login("13800000042")
        // Deleting the stored access token logs the app out while the server still knows the
        // account.
        mmkv.removeValueForKey("BASE_ACCESS_TOKEN")
        val (activity, page) = open(JSONObject().put("pageMode", "other").put("targetUserId", otherId).put("source", "artwork_detail_page"))
        until("the other user's profile") { page.findViewsByText("立即关注").isNotEmpty() }
        page.tap("立即关注")
        // Without a token the follow tap starts the phone_login page instead of sending a request.
        until("the login page") { shadowOf(activity).peekNextStartedActivity() != null }
        val login = shadowOf(activity).nextStartedActivity
        assertEquals("phone_login", login.getStringExtra("pageName"))
    }
}
