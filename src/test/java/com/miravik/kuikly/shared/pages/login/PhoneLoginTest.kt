package com.miravik.kuikly.shared.pages.login

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.hjq.toast.Toaster
import com.miravik.MainActivity
import com.miravik.backend.MiravikBackend
import com.miravik.kuikly.container.KuiklyRenderActivity
import com.miravik.kuikly.result.KuiklyPageContract
import com.miravik.kuikly.view.captcha.CaptchaWebViewExpand
import com.miravik.utils.LoginUtils
import com.miravik.utils.LogoutHelper
import com.obvodor.core.ObvoDor
import com.obvodor.core.net.NetUrl
import com.obvodor.core.net.RxHttpInit
import com.obvodor.ext.util.mmkv
import com.tencent.kuikly.core.base.allViews
import com.tencent.kuikly.core.base.dispatchEvent
import com.tencent.kuikly.core.base.findViews
import com.tencent.kuikly.core.base.findViewsByText
import com.tencent.kuikly.core.manager.PagerManager
import com.tencent.kuikly.core.module.NotifyModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.pager.Pager
import com.tencent.kuikly.core.views.ImageView
import com.tencent.kuikly.core.views.InputView
import org.junit.After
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
import org.robolectric.shadows.ShadowToast

/** Phone login (phone_login → phone_code_login → phone_verify_code) in KuiklyRenderActivity against the backend replacement. */
@RunWith(RobolectricTestRunner::class)
class PhoneLoginTest {
    private val server = MiravikBackend().start()
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // What the app's start does for the network and the toasts
        System.setProperty("miravik.server", server.url)
        ObvoDor.init(app)
        NetUrl.initEnvironment(app)
        RxHttpInit.init(app)
        Toaster.init(app)
    }

    @After
    fun tearDown() {
        System.clearProperty("miravik.server")
        LoginUtils.onUserIdChanged = null
        server.stop()
    }

    /** Starts the activity that [intent] names, as Android would, and returns it with its page. */
    private fun launch(intent: Intent): Pair<KuiklyRenderActivity, Pager> {
        val controller = Robolectric.buildActivity(KuiklyRenderActivity::class.java, intent)
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
        return controller.setup().get() to PagerManager.livePagers().last()
    }

    /** The page that [from] opened, started. */
    private fun next(from: Activity, pageName: String): Pair<KuiklyRenderActivity, Pager> {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(pageName, intent.getStringExtra("pageName"))
        return launch(intent)
    }

    /** Runs the main looper until [done] (requests run on other threads). */
    private fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertTrue("timed out", done())
    }

    private fun Pager.tap(text: String) = assertTrue(text, findViewsByText(text).single().dispatchEvent("click"))

    /** Taps a bottom-bar tab: the bar is drawn after the pages, so its label is the last one. */
    private fun Pager.tapTab(label: String) {
        assertTrue(label, findViewsByText(label).last().dispatchEvent("click"))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun Pager.type(text: String) {
        findViews(InputView::class.java).single().event.fireEvent("textDidChange", JSONObject().put("text", text))
    }

    private fun latestToast(): String? = ShadowToast.getTextOfLatestToast()
        ?: ShadowToast.getLatestToast()?.view?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    private fun View.captchaViews(): List<CaptchaWebViewExpand> = when (this) {
        is CaptchaWebViewExpand -> listOf(this)
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).captchaViews() }
        else -> emptyList()
    }

    @Test
    fun loginFromAGateThroughTheAgreementCaptchaAndSmsCode() {
        // The login gate: the main tabs' asset tab opens phone_login while logged out; the main
        // tabs listen for the login state.
        MainActivity.start(app)
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity)
        main.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
        val mainActivity = main.setup().get()
        val mainTabs = PagerManager.livePagers().last()
        var loginStateChanged = 0
        mainTabs.acquireModule<NotifyModule>(NotifyModule.MODULE_NAME).addNotify("miravik_login_state_changed") { loginStateChanged++ }
        var userInfoStored = 0
        LoginUtils.onUserIdChanged = { if (it != null) userInfoStored++ }
        mainTabs.tapTab("资产")
        idleUntil { shadowOf(mainActivity).peekNextStartedActivity() != null }
        val (login, loginPage) = next(mainActivity, "phone_login")

        // Without the agreement ticked, login shows the agreement dialog and goes nowhere
        assertTrue(loginPage.findViewsByText("同意并登录").isEmpty())
        loginPage.tap("手机号登录")
        assertNull(shadowOf(login).peekNextStartedActivity())
        loginPage.tap("同意并登录")
        val (code, codePage) = next(login, "phone_code_login")

        // A valid phone, then the slide captcha: the page's script calls the JavaScript interface
        val phone = "13800000021"
        codePage.type(phone)
        codePage.tap("验证并登录")
        val captcha = code.window.decorView.captchaViews().single()
        val webView = captcha.getChildAt(0) as WebView
        assertEquals("file:///android_asset/slide_index.html", shadowOf(webView).lastLoadedUrl)
        val bridge = shadowOf(webView).getJavascriptInterface("CaptchaBridge") as CaptchaWebViewExpand.CaptchaBridge
        bridge.onCaptchaReady()
        bridge.onCaptchaResult("""{"ret":0,"ticket":"t03aB","randstr":"@xYz","errorMessage":""}""")

        // sms/create was called and the verify page opens for that phone; a second send waits 60 s
        idleUntil { shadowOf(code).peekNextStartedActivity() != null }
        assertEquals(1, server.smsLog.size)
        assertTrue(code.window.decorView.captchaViews().isEmpty())
        codePage.tap("验证并登录")
        assertEquals("请60秒后再试", latestToast())
        val (verify, verifyPage) = next(code, "phone_verify_code")
        assertEquals(1, verifyPage.findViewsByText("短信已发送至 138****0021").size)
        assertEquals(1, verifyPage.findViewsByText("60 秒后重新发送").size)

        // The issued code: tokens stored, user info fetched (by the login and by the main tabs that
        // the login state wakes, in the background), the state posted, the login pages closed
        verifyPage.type(server.smsCode(phone)!!)
        idleUntil { verify.isFinishing && userInfoStored == 2 }
        assertTrue(LoginUtils.isLoggedIn())
        assertTrue(mmkv.decodeString("BASE_REFRESH_TOKEN").orEmpty().isNotEmpty())
        assertEquals(phone, org.json.JSONObject(mmkv.decodeString("BASE_USER_INFO")!!).getString("phone"))
        assertEquals(1, loginStateChanged)
        assertTrue(login.isFinishing && code.isFinishing)
        assertEquals("登录成功", latestToast())

        // Logged in, the asset tab now opens
        mainTabs.tapTab("资产")
        assertTrue(mainTabs.allViews().any { it is ImageView && it.attr.getProp("src") == "assets://common/main_tab/asset_selected.png" })

        // Logout clears the state and goes to the creation tab
        LogoutHelper.performLogout(app)
        assertFalse(LoginUtils.isLoggedIn())
        assertEquals("", mmkv.decodeString("BASE_USER_INFO"))
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun anInvalidPhoneIsRefusedAndAWrongCodeShowsTheBackendsDescription() {
        val (code, codePage) = launch(KuiklyPageContract.createRenderIntent(app, "phone_code_login"))
        codePage.type("12800000021")
        codePage.tap("验证并登录")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(code.window.decorView.captchaViews().isEmpty())
        assertTrue(server.smsLog.isEmpty())

        val (verify, verifyPage) = launch(KuiklyPageContract.createRenderIntent(app, "phone_verify_code",
            org.json.JSONObject().put("phone", "13800000022")))
        verifyPage.type("123456")
        idleUntil { latestToast() != null }
        // 1000421: the backend's error_description is shown, the boxes are cleared for another try
        assertEquals("验证码错误或已失效，请重新获取", latestToast())
        assertTrue(verifyPage.findViewsByText("1").isEmpty())
        assertFalse(LoginUtils.isLoggedIn())
        assertFalse(verify.isFinishing)
    }
}
