/*
 * Drives WebViewActivity through its static start and its page bridge, against a local backend
 * whose URL comes from the miravik.server property. Each test opens the activity from the intent
 * that start recorded and applies an AppCompat theme before setup. It then reads the WebView's
 * loaded URL or evaluated scripts through Robolectric shadows. The tests cover URL resolution,
 * token handover by origin, titles, external links, logout, native page routing, the demo list and
 * the file chooser.
 */
package com.miravik.ui.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import android.widget.EditText
import com.miravik.DemoListActivity
import com.miravik.MainApplication
import com.miravik.utils.LoginUtils
import com.miravik.widget.CustomTitleView
import com.miravik.R
import com.miravik.backend.MiravikBackend
import com.miravik.backend.login
import com.obvodor.core.ObvoDor
import com.obvodor.core.net.NetUrl
import com.obvodor.core.net.RxHttpInit
import com.obvodor.ext.util.mmkv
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

/**
 * WebViewActivity as WebViewActivity.start opens it, against the backend replacement (the portal of the
 * current environment). A WebView runs no script under Robolectric: the tests call the injected
 * NativeBridgeImpl object as the page's script does and read the callback script the activity evaluates.
 */
@RunWith(RobolectricTestRunner::class)
class WebViewActivityTest {
    /**
     * JUnit creates a new instance for each test method, so each test gets its own server, and
     * tearDown stops it.
     */
    private val server = MiravikBackend().start()
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Set before NetUrl.initEnvironment, so portal paths such as /m/settings resolve against
        // this server's URL.
        System.setProperty("miravik.server", server.url)
        ObvoDor.init(app)
        NetUrl.initEnvironment(app)
        RxHttpInit.init(app)
    }

    @After
    fun tearDown() {
        System.clearProperty("miravik.server")
        server.stop()
    }

    private fun open(url: String): WebView {
        WebViewActivity.start(app, url)
        // start launches from the application context, so the intent it built is read from the
        // application's shadow, not from an activity.
        return open(shadowOf(app).nextStartedActivity)
    }

    private fun open(intent: Intent): WebView {
        val controller = Robolectric.buildActivity(WebViewActivity::class.java, intent)
        // The theme has to be in place before setup runs onCreate and inflates the layout.
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
        return controller.setup().get().findViewById(R.id.webview)
    }

    /** The page's `NativeBridge.callNative(action, data, callback)`: the payload its callback gets. */
    private fun callNative(webView: WebView, action: String, data: String = "{}"): JSONObject {
        // The object registered under NativeBridgeImpl is cast, so the test can call callNative
        // the way the page's script would.
        val bridge = shadowOf(webView).getJavascriptInterface("NativeBridgeImpl") as WebViewActivity.NativeBridge
        // The script evaluated before the call is kept so that an earlier callback is not taken as
        // this call's answer; the identity check compares the same string object.
        val before = shadowOf(webView).lastEvaluatedJavascript
        bridge.callNative(action, data, "cb_1")
        // getToken refreshes off the main thread and answers through the main looper
        val deadline = System.currentTimeMillis() + 10_000
        var script = shadowOf(webView).lastEvaluatedJavascript
        // Polls for up to 10 s and idles the main looper on each turn, so callback evaluations
        // posted there run. A new script without invokeCallback( keeps the wait going.
        while ((script === before || script?.contains("invokeCallback(") != true) && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
            script = shadowOf(webView).lastEvaluatedJavascript
        }
        // The callback script ends in the payload object and a closing brace. For example,
        // invokeCallback("cb_1", {"token":"x"}); } yields {"token":"x"}. If nothing matches,
        // checkNotNull fails with the script as its message.
        val call = Regex("""invokeCallback\("cb_1", (\{.*\})\); \}$""").find(script)
        return JSONObject(checkNotNull(call) { script }.groupValues[1])
    }

    @Test
    fun aPortalPathLoadsThePortalOfTheCurrentEnvironment_andABareHostGetsHttps() {
        assertEquals(server.url + "/m/settings", shadowOf(open("/m/settings")).lastLoadedUrl)
        assertEquals("https://help.example/faq", shadowOf(open("help.example/faq")).lastLoadedUrl)
    }

    @Test
    fun getTokenAnswersTheStoredTokenToTheSameOriginOnly() {
        server.login("13800000031")
        val webView = open("/m/settings")

        val answer = callNative(webView, "getToken")
        assertTrue(answer.getString("token").isNotEmpty())
        // The token is refreshed before it is handed over; the page gets the one now stored
        assertEquals(mmkv.decodeString("BASE_ACCESS_TOKEN"), answer.getString("token"))
        assertEquals("token fetched", answer.getString("message"))

        // The page navigates to another origin: its script gets no token
        webView.loadUrl("https://other.example/m/settings")
        val refused = callNative(webView, "getToken")
        assertEquals("", refused.getString("token"))
        assertEquals("empty token", refused.getString("message"))
        // Same host on another port is another origin too
        webView.loadUrl(server.url.replace(Regex(":\\d+$"), ":1") + "/m/settings")
        assertEquals("", callNative(webView, "getToken").getString("token"))
    }

    @Test
    fun thePagesActionsSetTheTitle_openExternalLinks_andLogOut() {
        server.login("13800000032")
        val webView = open("/m/settings")
        val activity = webView.context as WebViewActivity
        val title = activity.findViewById<CustomTitleView>(R.id.title_view)

        // The title is trimmed before it is shown. A blank title is refused and leaves the
        // previous title in place.
        assertTrue(callNative(webView, "setTitle", """{"title":" 设置 "}""").getBoolean("success"))
        assertEquals("设置", title.getTitle())
        assertFalse(callNative(webView, "setTitle", """{"title":"  "}""").getBoolean("success"))
        assertEquals("设置", title.getTitle())
        assertEquals("Unknown action: nope", callNative(webView, "nope").getString("message"))

        assertTrue(callNative(webView, "openExternalUrl", """{"url":"help.example/faq","title":"帮助"}""").getBoolean("success"))
        val external = shadowOf(activity).nextStartedActivity
        // openExternalUrl stays in the app: it starts another WebViewActivity and passes the raw
        // URL and the title as extras, without resolving the URL.
        assertEquals(WebViewActivity::class.java.name, external.component!!.className)
        assertEquals("help.example/faq", external.getStringExtra("extra_url"))
        assertEquals("帮助", external.getStringExtra("extra_title"))

        assertTrue(callNative(webView, "logout").getBoolean("success"))
        assertFalse(LoginUtils.isLoggedIn())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun anExternalLinkOpenedWithoutATitleShowsItsPagesTitle() {
        val webView = open("/m/settings")
        assertTrue(callNative(webView, "openExternalUrl", """{"url":"https://help.example/faq"}""").getBoolean("success"))
        val external = open(shadowOf(webView.context as WebViewActivity).nextStartedActivity)
        // Robolectric fires no page events, so the chrome client's title callback is called by
        // hand.
        external.webChromeClient!!.onReceivedTitle(external, "帮助中心")
        assertEquals("帮助中心", (external.context as WebViewActivity).findViewById<CustomTitleView>(R.id.title_view).getTitle())
    }

    @Test
    fun openNativePageAnswersItsCallbackUnderTheStartedRouter() {
        // openNativePage routes through the router that MainApplication starts, so the test first
        // checks that this application class is in use.
        assertTrue(app is MainApplication)
        val answer = callNative(open("/m/settings"), "openNativePage", """{"page":"SystemPermission"}""")
        assertTrue(answer.getBoolean("success"))
        assertEquals("跳转成功", answer.getString("message"))
    }

    @Test
    fun theDemoListOpensTheTypedAddress_andTheBridgeDemoPageFromTheAssets() {
        val controller = Robolectric.buildActivity(DemoListActivity::class.java)
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
        val demo = controller.setup().get()

        // The input is trimmed before it is resolved, so " /m/help " opens server.url + /m/help.
        demo.findViewById<EditText>(R.id.et_url_input).setText(" /m/help ")
        demo.findViewById<android.view.View>(R.id.btn_open_webview).performClick()
        assertEquals(server.url + "/m/help", shadowOf(demo).nextStartedActivity.getStringExtra("extra_url"))

        demo.findViewById<android.view.View>(R.id.btn_open_js_bridge).performClick()
        val webView = open(shadowOf(demo).nextStartedActivity)
        // The bridge demo loads from the app's assets, which needs file access enabled in the
        // WebView's settings.
        assertEquals("file:///android_asset/webview_bridge_demo.html", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.allowFileAccess)
        // The demo page's first button
        val answer = callNative(webView, "test", """{"hello":"world"}""")
        assertEquals("Native test ok", answer.getString("message"))
        assertEquals("world", answer.getJSONObject("echo").getString("hello"))
    }

    @Test
    fun thePagesFileChooserGetsTheImagePickedFromTheGallery() {
        val webView = open("/m/feedback")
        val activity = webView.context as WebViewActivity
        // Starts as an empty array rather than null, so the final null check proves that the
        // cancelled pick wrote null.
        var chosen: Array<Uri>? = arrayOf()
        // Returning true tells the WebView that the activity has taken the callback and will
        // answer it.
        assertTrue(webView.webChromeClient!!.onShowFileChooser(webView, { chosen = it }, null))

        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        assertEquals("image/*", pick.intent.type)
        val image = Uri.parse("content://media/external/images/media/7")
        // The picked image arrives as the data of the result intent and reaches the callback as a
        // one-element array.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(image))
        assertEquals(listOf(image), chosen?.toList())

        // A cancelled pick answers null
        webView.webChromeClient!!.onShowFileChooser(webView, { chosen = it }, null)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(null, chosen)
    }
}
