/*
 * Tests the asset preview (asset_preview) and publish (asset_publish) pages against a
 * MiravikBackend server that each test instance starts and stops. Most tests create tasks through
 * api and read them until the server has finished them. They then reach the preview as a user
 * would: asset_home is opened, a result's card is tapped, and the Intent that the tap starts is
 * launched. nextPage takes each page that a page starts from Robolectric's started-activity queue,
 * checks its pageName, and the test then reads the page's JSON pageData or launches it in turn.
 * Results are compared against the server's own records: task lists, asset fields, share links and
 * the bytes behind CDN urls.
 */
package com.miravik.kuikly.shared.pages.asset

import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.MediaStore
import com.hjq.toast.Toaster
import com.miravik.backend.MiravikBackend
import com.miravik.backend.api
import com.miravik.backend.login
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject as KJSONObject
import com.miravik.kuikly.asset.AssetKuiklyNavigator
import com.miravik.kuikly.container.KuiklyRenderActivity
import com.miravik.kuikly.result.KuiklyPageContract
import com.miravik.kuikly.shared.components.common.InlineExpandableTextView
import com.miravik.kuikly.shared.components.common.ZoomableImageView
import com.miravik.kuikly.shared.utils.buildNineGridCreateTaskRequest
import com.obvodor.core.ObvoDor
import com.obvodor.core.net.NetUrl
import com.obvodor.core.net.RxHttpInit
import com.tencent.kuikly.core.base.DeclarativeBaseView
import com.tencent.kuikly.core.base.allViews
import com.tencent.kuikly.core.base.dispatchEvent
import com.tencent.kuikly.core.base.findViews
import com.tencent.kuikly.core.base.findViewsByText
import com.tencent.kuikly.core.manager.PagerManager
import com.tencent.kuikly.core.pager.Pager
import com.tencent.kuikly.core.render.android.expand.module.sendKuiklyEvent
import com.tencent.kuikly.core.views.ImageView
import com.tencent.kuikly.core.views.PageListView
import com.tencent.kuikly.core.views.TextAreaView
import okhttp3.Request
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.time.Duration

/**
 * The asset preview ("asset_preview") and publish ("asset_publish") pages, opened as the app opens
 * them: a tap on a generation in the asset home starts KuiklyRenderActivity with the navigator's
 * Intent, and the preview's publish action starts the publish page the same way. Their
 * HRBridgeModule calls go through KRBridgeModule to the backend replacement.
 */
@RunWith(RobolectricTestRunner::class)
class AssetPreviewPageTest {
    /** The system media store as the album save uses it: an insert answers row 7, whose stream the test holds. */
    class AlbumStore : ContentProvider() {
        /**
         * Registered under the MediaStore authority in the save test, so the album save's inserts
         * and updates reach this provider.
         */
        override fun onCreate() = true
        /**
         * Every insert returns row 7 under the given uri. The save test registers an output stream
         * for that same uri, so the image written to the row ends up in the test's buffer.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri = ContentUris.withAppendedId(uri, 7)
        /**
         * Reports one changed row for any update.
         */
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 1
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor? = null
        override fun getType(uri: Uri): String? = null
    }

    private val server = MiravikBackend().start()
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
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

    private fun bytes(url: String): ByteArray =
        RxHttpInit.getOkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { it.body!!.bytes() }

    /**
     * Holds the task id and the first result's asset id and CDN url of one generation.
     */
    private class Generation(val taskId: String, val assetId: String, val url: String)

    /** A task created as the generation page creates it (text to image unless [request] says otherwise), not read yet. */
    private fun createTask(prompt: String, request: JSONObject = JSONObject(mapOf("task_type" to "TASK_TYPE_GEN_IMAGE",
        "payload_info" to mapOf("prompt" to prompt, "task_sub_type" to "TASK_SUB_TYPE_TEXT_GEN_IMAGE")))): String =
        api("/api/v1/tasks/create", request).getJSONObject("data").getString("task_id")

    /** A generation the logged-in user ran to its end. */
    private fun generate(prompt: String) = finish(createTask(prompt))

    /** Reads task [taskId] until the server has finished it: its first result. */
    private fun finish(taskId: String): Generation {
        var task = JSONObject()
        /**
         * Reads the task three times and keeps the last answer, because the server finishes a task
         * by its third read. Example: aGeneratingItemPolls counts on the page's own reads to reach
         * that third answer.
         */
        repeat(3) { task = api("/api/v1/tasks/get?task_id=$taskId").getJSONObject("data") }
        /**
         * Only sub-task 0 is read; tests with two results read sub-task 1 themselves.
         */
        val resource = task.getJSONArray("sub_tasks").getJSONObject(0).getJSONObject("result_info").getJSONObject("resource")
        return Generation(taskId, resource.getString("id"), resource.getString("cdn_url"))
    }

    private fun launch(intent: Intent): Pair<KuiklyRenderActivity, Pager> {
        val controller = Robolectric.buildActivity(KuiklyRenderActivity::class.java, intent)
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
        val activity = controller.setup().get()
        // By the end of setup() the activity has made its pager, which is taken to be the newest
        // live one.
        return activity to PagerManager.livePagers().last()
    }

    /** Runs the main looper until [done] holds (the bridge answers from other threads). */
    private fun until(what: String, done: () -> Boolean) {
        // Waits at most 10 s and puts the label in the failure message.
        val deadline = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /**
     * Reads the toast text, or for a toast with a custom view, the android.R.id.message TextView
     * inside it; null if no toast has been shown.
     */
    private fun latestToast(): String? = ShadowToast.getTextOfLatestToast()
        ?: ShadowToast.getLatestToast()?.view?.findViewById<android.widget.TextView>(android.R.id.message)?.text?.toString()

    private fun Pager.images(): List<ImageView> = findViews(ImageView::class.java)

    /**
     * Matches by suffix, so a test can find a bundled icon by its file name, such as the delete
     * icon, as well as a result by its full url.
     */
    private fun Pager.image(src: String): ImageView? = images().firstOrNull { (it.attr.getProp("src") as? String).orEmpty().endsWith(src) }

    /**
     * Fails with the view's class name when no click handler took the event.
     */
    private fun tap(view: DeclarativeBaseView<*, *>) = assertTrue("${view.javaClass.simpleName} takes no tap", view.dispatchEvent("click"))

    private fun Pager.tap(text: String) = tap(findViewsByText(text).first())

    private fun KuiklyRenderActivity.nextPage(name: String): Intent {
        until("the $name page") { shadowOf(this).peekNextStartedActivity() != null }
        // Waits for the next activity start, then takes it off the queue and checks its pageName
        // extra. Taking it off the queue makes the next call see the page started after it.
        return shadowOf(this).nextStartedActivity.also { assertEquals(name, it.getStringExtra("pageName")) }
    }

    /** The asset home's assets tab, then a tap on [generation]'s card: the preview page it opens. */
    private fun openPreview(generation: Generation): Pair<KuiklyRenderActivity, Pager> {
        // The preview is reached from the user's own asset home, with the item data that the
        // card's tap provides.
        val (home, homePage) = launch(KuiklyPageContract.createRenderIntent(app, "asset_home", AssetKuiklyNavigator.buildAssetHomePageData()))
        until("the assets tab") { homePage.image(generation.url) != null }
        tap(homePage.image(generation.url)!!)
        val (activity, page) = launch(home.nextPage("asset_preview"))
        // The publish label shows once the preview has its item loaded.
        until("the preview") { page.findViewsByText("发布").isNotEmpty() }
        return activity to page
    }

    @Test
    fun deleteRemovesTheTaskOnTheServerAndReturnsToTheAssetHome() {
        server.login("13800000061")
        val generation = generate("一只小猫")
        val (activity, page) = openPreview(generation)

        // The share sheet is opened first; its delete icon is found by the file name of its image.
        page.tap("分享")
        until("the share sheet") { page.image("asset_preview_delete.png") != null }
        tap(page.image("asset_preview_delete.png")!!)
        until("the delete confirm") { page.findViewsByText("确定").isNotEmpty() }
        page.tap("确定")

        // tasks/delete, then the asset home on its works tab, and the preview closes
        val main = activity.nextPage("main_tab")
        assertEquals("deleted", JSONObject(main.getStringExtra("pageData")!!).getString("action"))
        until("the preview to close") { activity.isFinishing }
        // After the delete, the server lists no tasks for the account.
        assertEquals(0, api("/api/v1/tasks/list?page=1&page_size=20").getJSONArray("data").length())
    }

    @Test
    fun aDeletedResultOfATwoImageTaskIsNoLongerListed() {
        server.login("13800000071")
        // generate_num 2 gives the task two sub-tasks, each with its own image.
        val taskId = createTask("两只小猫", JSONObject(mapOf("task_type" to "TASK_TYPE_GEN_IMAGE", "payload_info" to
            mapOf("prompt" to "两只小猫", "task_sub_type" to "TASK_SUB_TYPE_TEXT_GEN_IMAGE", "generate_num" to 2))))
        // finish returns sub-task 0, which is the result deleted below; sub-task 1's url is the
        // one that must stay listed.
        val deleted = finish(taskId)
        val kept = api("/api/v1/tasks/get?task_id=$taskId").getJSONObject("data").getJSONArray("sub_tasks").getJSONObject(1)
            .getJSONObject("result_info").getJSONObject("resource").getString("cdn_url")
        val (activity, page) = openPreview(deleted)

        page.tap("分享")
        until("the share sheet") { page.image("asset_preview_delete.png") != null }
        tap(page.image("asset_preview_delete.png")!!)
        until("the delete confirm") { page.findViewsByText("确定").isNotEmpty() }
        page.tap("确定")
        activity.nextPage("main_tab")

        // The asset home lists the task's other result only
        val (_, home) = launch(KuiklyPageContract.createRenderIntent(app, "asset_home", AssetKuiklyNavigator.buildAssetHomePageData()))
        until("the assets tab") { home.image(kept) != null }
        // Deleting one result of the task removes only that result from the newly opened home.
        assertTrue(home.image(deleted.url) == null)
    }

    @Test
    fun saveWritesTheServersImageToTheAlbum() {
        server.login("13800000062")
        val generation = generate("一只小狗")
        val (_, page) = openPreview(generation)
        // The provider and the output stream are set up after the preview is open, because only
        // the save uses them.
        Robolectric.setupContentProvider(AlbumStore::class.java, MediaStore.AUTHORITY)
        val resolver = shadowOf(app.contentResolver)
        val album = ByteArrayOutputStream()
        // The uri matches the one the provider's insert returns (row 7 under the external primary
        // images volume), so the image written there lands in album.
        resolver.registerOutputStream(
            MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY).buildUpon().appendPath("7").build(), album)

        page.tap("保存")
        until("the save") { latestToast() != null }
        assertEquals("已保存到系统相册", latestToast())
        val watermarked = api("/api/v1/assets/get?asset_id=${generation.assetId}").getJSONObject("data").getString("watermarked_cdn_url")
        // The album receives the watermarked image bytes from the server, not the plain cdn url.
        assertArrayEquals(bytes(watermarked), album.toByteArray())
        // Exactly one insert was made, and it targets the Pictures/Miravik folder.
        assertEquals("Pictures/Miravik", resolver.insertStatements.single().contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
    }

    @Test
    fun publishSharesTheAssetWithItsBrief_andTheWorksTabShowsIt() {
        server.login("13800000063")
        val generation = generate("一只小兔")
        val (preview, previewPage) = openPreview(generation)

        previewPage.tap("发布")
        val (publish, publishPage) = launch(preview.nextPage("asset_publish"))
        val brief = publishPage.findViews(TextAreaView::class.java).single()
        // Types the brief into the publish page's single text area.
        brief.dispatchEvent("textDidChange", com.tencent.kuikly.core.nvi.serialization.json.JSONObject().put("text", "春天的小兔"))
        // The last view with the publish-work label is the one tapped.
        tap(publishPage.findViewsByText("发布作品").last())

        val main = publish.nextPage("main_tab")
        val asset = api("/api/v1/assets/get?asset_id=${generation.assetId}").getJSONObject("data")
        // Publishing marks the asset shared (is_share 1) and saves the brief in its extra.
        assertEquals(1, asset.getInt("is_share"))
        assertEquals("春天的小兔", asset.getJSONObject("extra").getString("brief"))

        // The notify that MainActivity hands the asset tab opens the works tab with the work and the popup
        val notify = JSONObject(main.getStringExtra("pageData")!!)
        assertEquals("published", notify.getString("action"))
        val (_, home) = launch(KuiklyPageContract.createRenderIntent(app, "asset_home", AssetKuiklyNavigator.buildAssetHomePageData()))
        until("the assets tab") { home.image(generation.url) != null }
        app.sendKuiklyEvent("miravik_asset_home_navigate", notify)
        // The works list is loaded once the work's url is drawn a second time, next to the assets
        // tab's copy.
        until("the works tab") { home.images().count { it.attr.getProp("src") == generation.url } == 2 }
        assertEquals(1, home.findViewsByText("快把创意分享给你的好友吧！").size)
    }

    @Test
    fun copyLinkPutsTheServersShareLinkOnTheClipboard() {
        server.login("13800000064")
        val generation = generate("一只小鸟")
        val (_, page) = openPreview(generation)

        page.tap("分享")
        // The copy-link option is found by its icon's file name.
        until("the share sheet") { page.image("link.png") != null }
        tap(page.image("link.png")!!)

        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        until("the copied link") { clipboard.hasPrimaryClip() }
        // The copied text must contain this server's url followed by /s/ and an id made of word
        // characters; the id is captured.
        val link = Regex("${Regex.escape(server.url)}/s/(\\w+)").find(clipboard.primaryClip!!.getItemAt(0).text)!!
        // Looks up the captured forward id on the server, which must point back to this asset.
        val shared = api("/api/v1/assets/forward/get?forward_id=${link.groupValues[1]}").getJSONObject("data")
        assertEquals(generation.assetId, shared.getString("asset_id"))
    }

    @Test
    fun swipingShowsTheOtherItem_andTheBottomBarActsOnIt() {
        server.login("13800000065")
        val first = generate("一只小猫")
        val second = generate("一只小狗")
        val (preview, page) = openPreview(first)
        val list = page.findViews(PageListView::class.java).first()
        // defaultPageIndex is the position of the opened item among the two results.
        val shown = list.attr.getProp("defaultPageIndex") as Int

        // With two items, 1 - shown is the other index. Example: shown 0 gives 1, and shown 1
        // gives 0.
        list.dispatchEvent("pageIndexDidChanged", KJSONObject().put("index", 1 - shown))
        // The page writes the swiped-to index back into defaultPageIndex.
        assertEquals(1 - shown, list.attr.getProp("defaultPageIndex"))
        page.tap("发布")
        val item = JSONObject(JSONObject(preview.nextPage("asset_publish").getStringExtra("pageData")!!).getString("itemJson"))
        // Publish acts on the item shown after the swipe, so the itemJson sent to the publish page
        // carries the second asset.
        assertEquals(second.assetId, item.getString("assetId"))
    }

    @Test
    fun aGeneratingItemPollsUntilTheServerFinishesIt_thenShowsItsImage() {
        server.login("13800000066")
        val taskId = createTask("一只小鸭")
        // Opens the preview straight from a task id, as a native detail page does, before any read
        // has finished the task.
        val (_, page) = launch(KuiklyPageContract.createRenderIntent(app, "asset_preview",
            AssetKuiklyNavigator.buildAssetPreviewPageData(source = "native_detail", taskId = taskId)))
        until("the generating state") { page.findViewsByText("系统会自动刷新当前结果").isNotEmpty() }
        // While generating, the page draws no image from the server.
        assertTrue(page.images().none { (it.attr.getProp("src") as? String).orEmpty().startsWith(server.url) })

        // The page asks again every 4 s; the server's task ends on its third answer
        until("the ready image") {
            // Each pass moves the clock 1 s, so every fourth pass reaches the page's next 4 s
            // poll.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            page.findViewsByText("系统会自动刷新当前结果").isEmpty()
        }
        // finish reads the task again, which is already done, to get the url to look for.
        assertTrue(page.image(finish(taskId).url) != null)
    }

    @Test
    fun anAnswerThatComesAfterASwipeLeavesBothResultsOfATwoImageTask() {
        server.login("13800000072")
        val taskId = createTask("两只小鸡", JSONObject(mapOf("task_type" to "TASK_TYPE_GEN_IMAGE", "payload_info" to
            mapOf("prompt" to "两只小鸡", "task_sub_type" to "TASK_SUB_TYPE_TEXT_GEN_IMAGE", "generate_num" to 2))))
        val (_, page) = launch(KuiklyPageContract.createRenderIntent(app, "asset_preview",
            AssetKuiklyNavigator.buildAssetPreviewPageData(source = "native_detail", taskId = taskId)))
        until("the generating state") { page.findViewsByText("刷新").isNotEmpty() }
        // One read by the test moves the server on, so the next reads it answers finish the task.
        api("/api/v1/tasks/get?task_id=$taskId") // the server's next answers finish the task

        // The 4 s poll asks, then 刷新 in the info drawer (a tap on the prompt opens it) asks again, both
        // held by the busy server; their answers are then handled one at a time
        val main = shadowOf(Looper.getMainLooper())
        // Holding the server's monitor keeps both requests waiting, as described above, until the
        // block ends.
        synchronized(server) {
            // The 4 s advance sends the page's timed poll.
            main.idleFor(Duration.ofSeconds(4))
            tap(page.findViews(InlineExpandableTextView::class.java).first())
            // Opening the drawer adds a second refresh label next to the generating state's.
            until("the info drawer") { page.findViewsByText("刷新").size == 2 }
            // The drawer's refresh button is the last match, and its tap sends the second request.
            tap(page.findViewsByText("刷新").last())
        }
        val deadline = System.currentTimeMillis() + 10_000
        while (page.findViewsByText("刷新").isNotEmpty()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for the first answer" }
            // runOneTask handles one main-looper task at a time, so the loop stops after the first
            // answer has cleared the generating state and before the second answer is handled.
            if (main.isIdle) Thread.sleep(5) else main.runOneTask()
        }
        // The first answer shows both results; the user swipes to the second before the other answer comes
        val list = page.findViews(PageListView::class.java).first()
        // Swipes to the other of the two results while the second answer is still pending.
        list.dispatchEvent("pageIndexDidChanged", KJSONObject().put("index", 1 - (list.attr.getProp("defaultPageIndex") as Int)))
        val drawn = page.images()
        // Snapshots the drawn images, then waits for the second answer to change them.
        until("the second answer") { page.images() != drawn }

        val subTasks = api("/api/v1/tasks/get?task_id=$taskId").getJSONObject("data").getJSONArray("sub_tasks")
        for (i in 0..1) {
            val url = subTasks.getJSONObject(i).getJSONObject("result_info").getJSONObject("resource").getString("cdn_url")
            // Both results stay listed, so the later answer did not replace the list.
            assertTrue("result $i is not listed", page.image(url) != null)
        }
    }

    @Test
    fun editAndReferenceOpenTheGenerationPageWithTheAsset() {
        server.login("13800000067")
        val generation = generate("一只小羊")
        val (preview, page) = openPreview(generation)

        tap(page.image("asset_preview_edit.png")!!)
        // Edit opens the generation page with this task as an asset item and the task and sub-task
        // types the test expects (48 and 95).
        val edit = JSONObject(preview.nextPage("creation_generation_page").getStringExtra("pageData")!!)
        assertEquals(listOf("asset", generation.taskId, 48, 95),
            listOf(edit.getString("creationType"), edit.getString("itemId"), edit.getInt("taskType"), edit.getInt("subTaskType")))
        // The original prompt is passed on inside payloadJson.
        assertEquals("一只小羊", JSONObject(edit.getString("payloadJson")).getString("prompt"))

        page.tap("参考生图")
        val reference = JSONObject(preview.nextPage("creation_generation_page").getStringExtra("pageData")!!)
        // Reference generation opens the same page with sub-task type 96, and the asset's image is
        // both the entry reference image and the first of the payload's refer_images.
        assertEquals(96, reference.getInt("subTaskType"))
        val image = JSONObject(reference.getString("entryReferenceImageJson"))
        assertEquals(listOf(generation.assetId, generation.url), listOf(image.getString("resource_id"), image.getString("url")))
        assertEquals(generation.assetId, JSONObject(reference.getString("payloadJson")).getJSONArray("refer_images")
            .getJSONObject(0).getString("resource_id"))
    }

    @Test
    fun redrawOpensTheRedrawPageWithTheAssetsImage() {
        server.login("13800000068")
        val generation = generate("一只小马")
        val (preview, page) = openPreview(generation)

        page.tap("局部修改")
        val redraw = JSONObject(preview.nextPage("redraw_page").getStringExtra("pageData")!!)
        // Redraw receives the asset's url and ids, with 1024 by 1024 as its size and asset_home as
        // its source.
        assertEquals(listOf("asset_home", generation.url, generation.assetId, generation.taskId, 1024, 1024),
            listOf("source", "resource_url", "assetId", "taskId", "width", "height").map { redraw.get(it) })
        // A plain result sends no nine-grid image list.
        assertTrue(!redraw.has("nineGridEditImagesJson"))
    }

    @Test
    fun shareToWeChatSessionOrMomentMakesTheServersLink_andWithoutWeChatOnTheDeviceSaysSo() {
        server.login("13800000069")
        val generation = generate("一只小鹿")
        val (_, page) = openPreview(generation)

        // WeChat is an outside app: without it the SDK that MainApplication set up sends nothing
        for (scene in listOf("微信", "朋友圈")) {
            // The toast record is cleared before each scene, so the check after it sees only that
            // scene's toast.
            ShadowToast.reset()
            page.tap("分享")
            until("the share sheet") { page.findViewsByText(scene).isNotEmpty() }
            page.tap(scene)
            until("the $scene share") { latestToast() != null }
            // Without WeChat on the device, each scene ends in the same failure toast.
            assertEquals("分享请求发送失败，请检查微信是否已安装", latestToast())
        }
        // Each of the two scenes asked the server for a share link before the send failed, so
        // forward_count is 2.
        assertEquals("2", api("/api/v1/assets/get?asset_id=${generation.assetId}").getJSONObject("data").getString("forward_count"))
    }

    @Test
    fun aNineGridResultShowsTheComposedImageThenEachSourceInThePanel() {
        server.login("13800000070")
        // The request is built by the app's nine-grid helper; the server's result carries the nine
        // source assets in extra.nine_grid_relation.
        val taskId = createTask("一家花店", JSONObject(buildNineGridCreateTaskRequest("shop-nine-grid", "一家花店").toString()))
        val generation = finish(taskId)
        val relation = api("/api/v1/tasks/get?task_id=$taskId").getJSONObject("data").getJSONArray("sub_tasks").getJSONObject(0)
            .getJSONObject("result_info").getJSONObject("resource").getJSONObject("extra").getJSONObject("nine_grid_relation")
        val sources = relation.getJSONArray("source_assets").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        val (preview, page) = openPreview(generation)

        // The panel pages through the composed image (page 0, under the title) and the nine sources; the
        // composed image can't be redrawn
        until("the nine-grid panel") { page.findViewsByText("九图预览").isNotEmpty() }
        // The second PageListView is the panel: it pages through the composed image and the nine
        // sources, ten zoomable images in all.
        val pages = page.findViews(PageListView::class.java)[1]
        assertEquals(10, pages.allViews().count { it is ZoomableImageView })
        // The redraw action is not offered while the composed image is shown.
        assertTrue(page.findViewsByText("局部修改").isEmpty())

        // A tap on the third source's thumbnail in the strip shows it, and redraw then edits that one of the nine
        tap(page.images().last { it.attr.getProp("src") == sources[2].getString("cdn_url") })
        // The title goes away once a source, not the composed image, is shown.
        until("the third source") { page.findViewsByText("九图预览").isEmpty() }
        page.tap("局部修改")
        val redraw = JSONObject(preview.nextPage("redraw_page").getStringExtra("pageData")!!)
        // Redraw receives source 2's asset id and 2 as the selected index.
        assertEquals(listOf(sources[2].getString("asset_id"), 2), listOf(redraw.get("assetId"), redraw.get("nineGridSelectedIndex")))
        // nineGridEditImagesJson lists all nine sources' resource ids in the server's order.
        assertEquals(sources.map { it.getString("asset_id") }, org.json.JSONArray(redraw.getString("nineGridEditImagesJson"))
            .let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("resource_id") } })
    }
}
