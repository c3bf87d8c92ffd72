/*
 * Drives the profile pages and the avatar editor the way a user would, each in
 * KuiklyRenderActivity and against a MiravikBackend server that each test instance starts and
 * stops. Server state is seeded through api and server.login, a page is opened with the render
 * Intent, and views are found by their text. Each tap is a dispatched click event, and until pumps
 * the main looper while network answers arrive on other threads. Pages that a page starts are
 * taken from Robolectric's started-activity queue and launched with launch, so a test can follow a
 * flow across several activities. An OkHttp interceptor records every request the app sends, so a
 * test can prove that no request went out.
 */
package com.miravik.kuikly.shared.pages

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import com.hjq.toast.Toaster
import com.miravik.backend.MiravikBackend
import com.miravik.backend.api
import com.miravik.backend.login
import com.miravik.backend.placeholderPng
import com.miravik.kuikly.container.KuiklyImagePickerActivity
import com.miravik.kuikly.container.KuiklyRenderActivity
import com.miravik.kuikly.result.KuiklyPageContract
import com.miravik.kuikly.shared.components.common.AvatarCropImageView
import com.obvodor.core.ObvoDor
import com.obvodor.core.net.NetUrl
import com.obvodor.core.net.RxHttpInit
import com.tencent.kuikly.core.base.dispatchEvent
import com.tencent.kuikly.core.base.findViews
import com.tencent.kuikly.core.base.findViewsByText
import com.tencent.kuikly.core.layout.Frame
import com.tencent.kuikly.core.manager.PagerManager
import com.tencent.kuikly.core.pager.Pager
import com.tencent.kuikly.core.views.ActionSheetView
import com.tencent.kuikly.core.views.ImageView
import com.tencent.kuikly.core.views.TextAreaView
import java.io.File
import okhttp3.Interceptor
import okhttp3.Request
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The profile pages (profile_edit, profile_text_edit, profile_follow_list) and the avatar editor, each opened
 * in KuiklyRenderActivity with the Intent the app's router builds, against the backend replacement.
 */
@RunWith(RobolectricTestRunner::class)
class ProfilePagesTest {
    /**
     * JUnit makes a new instance for each test, so each test gets a freshly started server, and
     * tearDown stops it.
     */
    private val server = MiravikBackend().start()
    private val app = RuntimeEnvironment.getApplication()

    /** The requests as the app's client sends them. */
    private val sent = mutableListOf<Request>()
    /**
     * Adds each outgoing request to sent and then passes it on unchanged, so the app's calls still
     * reach the server.
     */
    private val recorder = Interceptor { chain -> chain.request().also { sent += it }.let(chain::proceed) }

    @Before
    fun setUp() {
        // Points the app at this test's server before the app's network setup runs; tearDown
        // clears the property so the next test's server url replaces it.
        System.setProperty("miravik.server", server.url)
        ObvoDor.init(app)
        NetUrl.initEnvironment(app)
        // The recorder is registered before RxHttpInit.init runs. tearDown removes it again so
        // that later tests, which add their own recorder, do not stack copies in the shared list.
        RxHttpInit.extraInterceptors += recorder
        RxHttpInit.init(app)
        Toaster.init(app)
    }

    @After
    fun tearDown() {
        RxHttpInit.extraInterceptors -= recorder
        System.clearProperty("miravik.server")
        server.stop()
    }

    /**
     * Reads the profile of the account the server last logged in, which is how the tests check
     * what a save changed.
     */
    private fun me(): JSONObject = api("/api/v1/user/info/get").getJSONObject("data")

    private fun open(pageName: String, pageData: JSONObject = JSONObject()) =
        launch(KuiklyPageContract.createRenderIntent(app, pageName, pageData))

    private fun launch(intent: android.content.Intent): Pair<KuiklyRenderActivity, Pager> {
        val controller = Robolectric.buildActivity(KuiklyRenderActivity::class.java, intent)
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
        // setup() takes the activity through creation to resume. By then the activity has made its
        // pager, which is taken to be the newest live one.
        return controller.setup().get() to PagerManager.livePagers().last()
    }

    /** Runs the main looper until [done] holds (requests and module calls work on other threads). */
    private fun until(done: () -> Boolean) {
        // Waits at most 15 s. The failure message carries the latest toast, because a failed save
        // usually says why in a toast.
        val deadline = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out; last toast: ${lastToast()}" }
            // Each pass runs whatever the other threads have posted to the main looper, then
            // sleeps 5 ms so those threads can finish their work.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    private fun Pager.shows(text: String) = findViewsByText(text).isNotEmpty()

    /**
     * With last = true the final match is clicked instead of the first, for labels that appear
     * more than once on a page. The label is passed as the assertion message, so a refused click
     * names the view.
     */
    private fun Pager.tap(text: String, last: Boolean = false) =
        assertTrue(text, findViewsByText(text).let { if (last) it.last() else it.first() }.dispatchEvent("click"))

    /** The editor's crop view laid out as large as its crop frame, as the renderer reports it. */
    private fun Pager.layOutCrop() {
        until { findViews(AvatarCropImageView::class.java).isNotEmpty() }
        val crop = findViews(AvatarCropImageView::class.java).single()
        // Sends the first child the frame event that the renderer would send, sized attr.cropWidth
        // by attr.cropHeight, so the crop works from a known view size.
        crop.childViews.first().dispatchEvent("layoutFrameDidChange", Frame(0f, 0f, crop.attr.cropWidth, crop.attr.cropHeight))
    }

    /**
     * ShadowToast has no text for a toast shown with a custom view. In that case the
     * android.R.id.message TextView inside the view is read instead; the result is null when no
     * toast has been shown.
     */
    private fun lastToast(): String? = ShadowToast.getLatestToast()?.let { toast ->
        ShadowToast.getTextOfLatestToast() ?: toast.view?.findViewById<TextView>(android.R.id.message)?.text?.toString()
    }

    @Test
    fun aNicknameWithAtIsRefused_aNewOneIsSavedAndShownOnProfileEditAfterTheNotify() {
        val userId = server.login("13800000021")
        // Gives the account a known nickname, so the page's first load and the rejected save can
        // both be checked against it.
        api("/api/v1/user/info/update", JSONObject().put("nick_name", "旧名"))
        // The page fills in the user's info through the bridge
        val (editHost, edit) = open("profile_edit", JSONObject().put("userId", userId))
        until { edit.shows("旧名") }

        edit.tap("昵称")
        // The tap starts the text editor as a new activity. It is taken from the edit page's
        // started-activity queue and launched here.
        val (textHost, textEdit) = launch(shadowOf(editHost).nextStartedActivity)
        val input = textEdit.findViews(TextAreaView::class.java).single()
        fun save(name: String) {
            // Sends the input view the change event that typing would produce, then taps save.
            input.dispatchEvent("textDidChange", com.tencent.kuikly.core.nvi.serialization.json.JSONObject().put("text", name))
            textEdit.tap("保存")
        }

        // The list is cleared just before the invalid save, so the empty check that follows covers
        // only that attempt.
        sent.clear()
        save("小林@home")
        assertEquals("昵称不能包含 @ ( ) /", lastToast())
        // The page rejects the nickname before any request is sent, and the server still has the
        // old name.
        assertTrue(sent.isEmpty())
        assertEquals("旧名", me().getString("nick_name"))

        // The surrounding spaces are dropped before saving, so the server stores the trimmed name.
        // The editor then closes, and the still-open edit page shows the new name once the change
        // reaches it.
        save("  小林  ")
        until { textHost.isFinishing }
        assertEquals("小林", me().getString("nick_name"))
        until { edit.shows("小林") }
    }

    @Test
    fun aNicknamePageOpenedWithNoNicknameSavesTheOneTyped() {
        val userId = server.login("13800000025")
        // The text editor is opened directly with an empty value, the way the app opens it for a
        // user who has no nickname yet.
        val (host, textEdit) = open("profile_text_edit", JSONObject().put("userId", userId).put("title", "编辑昵称").put("value", ""))
        textEdit.findViews(TextAreaView::class.java).single()
            .dispatchEvent("textDidChange", com.tencent.kuikly.core.nvi.serialization.json.JSONObject().put("text", "小林"))
        textEdit.tap("保存")
        until { host.isFinishing }
        assertEquals("小林", me().getString("nick_name"))
    }

    @Test
    fun unfollowingFromTheFollowingListAndFollowingBackAFanChangeTheServer_aRowOpensThatUsersHome() {
        // Sets up three accounts: the first is named and is followed by the second, and the third
        // is named and follows the second. The last login makes the second account the user whose
        // list the page shows.
        val followedId = server.login("13800000031")
        api("/api/v1/user/info/update", JSONObject().put("nick_name", "小周"))
        val myId = server.login("13800000032")
        api("/api/v1/user/follow/create", JSONObject().put("follow_account_id", followedId.toLong()))
        val fanId = server.login("13800000033")
        api("/api/v1/user/info/update", JSONObject().put("nick_name", "小吴"))
        api("/api/v1/user/follow/create", JSONObject().put("follow_account_id", myId.toLong()))
        server.login("13800000032")

        // As the user's asset home opens it from its "following" count
        val (host, list) = open("profile_follow_list", JSONObject().put("userId", myId).put("nickName", "我")
            .put("initialTab", "following").put("followingCount", "1").put("fansCount", "1"))
        // Waits for the row and for the tab label with its count. Both come from the server, not
        // from the counts in pageData.
        until { list.shows("小周") && list.shows("关注 1") }
        // The row's button (after its subtitle), then the confirm sheet
        list.tap("已关注", last = true)
        list.tap("不再关注")
        // The count drops to 0 only after the server answers the unfollow; the row stays in the
        // list with its button now reading the not-followed label.
        until { list.shows("关注 0") }
        assertEquals(0, api("/api/v1/user/following/list").getJSONArray("data").length())
        assertTrue(list.shows("未关注"))

        // Switches to the fans tab, where the third account's row offers a follow-back button.
        list.tap("粉丝 1")
        until { list.shows("小吴") }
        list.tap("回关")
        until { list.shows("关注 1") }
        // The only entry in the following list is now the fan, and the row shows the mutual label.
        assertEquals(fanId, api("/api/v1/user/following/list").getJSONArray("data").getJSONObject(0).getString("account_id"))
        assertTrue(list.shows("互相关注"))

        list.tap("小吴")
        // A tap on a row's name starts asset_home for that user, with the user's id as
        // targetUserId in the JSON pageData extra.
        val home = shadowOf(host).nextStartedActivity
        assertEquals("asset_home", home.getStringExtra("pageName"))
        assertEquals(fanId, JSONObject(home.getStringExtra("pageData")!!).getString("targetUserId"))
    }

    @Test
    fun aSquareCropOfAnImageIsUploadedAndBecomesTheAvatar() {
        val userId = server.login("13800000022")
        // 300 x 200: red on the left half, blue on the right
        val bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.BLUE)
            for (x in 0 until 150) for (y in 0 until 200) setPixel(x, y, Color.RED)
        }
        val picked = File(app.cacheDir, "picked.png")
        picked.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        // What avatar_preview opens after the picker
        val (host, editor) = open("avatar_editor", JSONObject().put("avatarUrl", picked.absolutePath)
            .put("previewMode", "avatar").put("userId", userId).put("imageSource", picked.absolutePath).put("editorMode", "avatar"))
        // The crop view is laid out as large as the square crop frame, which shows the middle of the image
        editor.layOutCrop()

        editor.tap("保存")
        until { host.isFinishing }

        val user = me()
        val avatar = user.getString("avatar")
        // Downloads the stored avatar through the app's own client, so the pixels checked are the
        // ones the server keeps.
        val bytes = RxHttpInit.getOkHttpClient().newCall(Request.Builder().url(avatar).build()).execute().use { it.body!!.bytes() }
        val image = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        // A square crop of the middle spans x 50..249 of the source, which is 200 px wide with the
        // colour border at its centre. Example: at width/4 the crop reads source x 100, which is
        // red; at 3/4 it reads source x 200, which is blue.
        assertEquals(image.width, image.height)
        // Left of the middle is red, right of it blue
        assertTrue(Color.red(image.getPixel(image.width / 4, image.height / 2)) > 200)
        assertTrue(Color.blue(image.getPixel(image.width * 3 / 4, image.height / 2)) > 200)
        // The upload also records an original avatar next to the cropped one.
        assertTrue(user.getString("original_avatar").isNotEmpty())
    }

    @Test
    fun aSavedAvatarClosesItsPreviewAndShowsOnProfileEdit_theBackgroundStays() {
        val userId = server.login("13800000023")
        api("/api/v1/user/info/update", JSONObject().put("nick_name", "小许"))
        val (editHost, edit) = open("profile_edit", JSONObject().put("userId", userId))
        until { edit.shows("小许") }
        // Lists the src of every ImageView on the edit page, so the test can check which images
        // the page currently draws.
        fun images() = edit.findViews(ImageView::class.java).map { it.attr.getProp("src") as? String }

        // 头像 -> 预览头像 -> 更换头像 -> album
        edit.tap("头像")
        val (previewHost, preview) = launch(shadowOf(editHost).nextStartedActivity)
        preview.tap("更换头像")
        // Index 1 of the action sheet is the album choice, which starts the image picker activity.
        preview.findViews(ActionSheetView::class.java).single().event
            .fireEvent("clickActionButton", com.tencent.kuikly.core.nvi.serialization.json.JSONObject().put("index", 1))
        val picker = Robolectric.buildActivity(KuiklyImagePickerActivity::class.java, shadowOf(previewHost).nextStartedActivity)
            .also { it.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar) }.setup().get()
        val picked = File(app.cacheDir, "album.png").apply { writeBytes(placeholderPng(64, 48, "album")) }
        // Answers the picker's own request for an image with the file as a content result, the way
        // the system gallery would.
        shadowOf(picker).receiveResult(shadowOf(picker).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().setData(Uri.fromFile(picked)))
        // The preview reacts to the picked image by starting the editor. That happens after bridge
        // work on other threads, so the test waits for the started activity.
        until { shadowOf(previewHost).peekNextStartedActivity() != null }
        val (editorHost, editor) = launch(shadowOf(previewHost).nextStartedActivity)
        editor.layOutCrop()

        editor.tap("保存")
        // A save from the editor closes both the editor and the preview that opened it.
        until { editorHost.isFinishing && previewHost.isFinishing }
        val avatar = me().getString("avatar")
        until { avatar in images() }
        // Only the avatar changes: the page still draws the default background image.
        assertTrue(images().any { it.orEmpty().endsWith("asset_home_background.png") })
    }

    @Test
    fun aBackPressDuringTheSaveLeavesTheEditorOpen_andTheAvatarIsSet() {
        val userId = server.login("13800000024")
        val picked = File(app.cacheDir, "picked.png").apply { writeBytes(placeholderPng(64, 48, "picked")) }
        val (host, editor) = open("avatar_editor", JSONObject().put("avatarUrl", picked.absolutePath)
            .put("previewMode", "avatar").put("userId", userId).put("imageSource", picked.absolutePath).put("editorMode", "avatar"))
        editor.layOutCrop()

        editor.tap("保存")
        // A back press while the upload runs is refused, and the editor closes by itself once the
        // save completes.
        host.onBackPressed()
        assertFalse(host.isFinishing)
        until { host.isFinishing }
        assertTrue(me().getString("avatar").isNotEmpty())
    }

    @Test
    fun aBackPressOnAnEditorThatIsNotSavingClosesIt() {
        // An editor with no image and no save running closes on the first back press.
        val (host, _) = open("avatar_editor", JSONObject().put("previewMode", "avatar"))
        host.onBackPressed()
        assertTrue(host.isFinishing)
    }
}
