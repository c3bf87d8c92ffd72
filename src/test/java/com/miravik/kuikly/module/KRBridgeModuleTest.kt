/*
 * Exercises the bridge module's native calls against a local MiravikBackend server. It covers
 * login and token storage, signed and authenticated HTTP requests, image uploads, image reading
 * and cropping, and error replies. Each test points the app's network setup at its own server
 * through a system property and records every request the app's client sends through an extra
 * interceptor; tearDown undoes both and stops the server. Calls answer on other threads, so await
 * drives the main looper until the callback's JSON arrives. login chains the SMS code, the token
 * exchange and notifyLoginSuccess, and the other tests reuse it.
 */
package com.miravik.kuikly.module

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Looper
import com.hjq.toast.Toaster
import com.miravik.backend.MiravikBackend
import com.miravik.backend.placeholderPng
import com.miravik.kuikly.container.KuiklyRenderActivity
import com.miravik.kuikly.result.KuiklyPageContract
import com.miravik.kuikly.shared.base.BasePager
import com.miravik.kuikly.shared.base.BridgeModule
import com.obvodor.core.ObvoDor
import com.obvodor.core.net.NetUrl
import com.obvodor.core.net.RxHttpInit
import com.obvodor.core.net.SignatureConfig
import com.obvodor.core.net.SignatureUtils
import com.obvodor.ext.util.mmkv
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.manager.BridgeManager
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.pager.Pager
import java.io.File
import okhttp3.Interceptor
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertArrayEquals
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
 * A page's HRBridgeModule calls (the project's BridgeModule) reach KRBridgeModule in the
 * KuiklyRenderActivity that the app's navigator opens, against the backend replacement.
 */
@RunWith(RobolectricTestRunner::class)
class KRBridgeModuleTest {
    /**
     * Started when the test instance is created. JUnit makes one instance per test, so each test
     * has its own server, which tearDown stops.
     */
    private val server = MiravikBackend().start()
    private val app = RuntimeEnvironment.getApplication()

    /** The requests as the app's client sends them, after its own interceptors. */
    private val sent = mutableListOf<Request>()
    /**
     * Records each request as it reaches this interceptor, then passes it on unchanged.
     */
    private val recorder = Interceptor { chain -> chain.request().also { sent += it }.let(chain::proceed) }

    /** An empty page on the app's BasePager, which gives every page its HRBridgeModule. */
    private class BridgePage : BasePager() {
        override fun body(): ViewBuilder = {}
    }

    private lateinit var host: KuiklyRenderActivity
    private lateinit var bridge: BridgeModule

    @Before
    fun setUp() {
        // What the app's start does for the network and the toasts
        System.setProperty("miravik.server", server.url)
        ObvoDor.init(app)
        NetUrl.initEnvironment(app)
        // Added before init and removed in tearDown, so a later test's requests never land in this
        // list.
        RxHttpInit.extraInterceptors += recorder
        RxHttpInit.init(app)
        Toaster.init(app)

        var page: Pager? = null
        // The factory captures the page the render activity builds, and page!! fails if none was
        // built.
        BridgeManager.registerPageRouter("bridge_test") { BridgePage().also { page = it } }
        val controller = Robolectric.buildActivity(KuiklyRenderActivity::class.java,
            KuiklyPageContract.createRenderIntent(app, "bridge_test"))
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
        host = controller.setup().get()
        bridge = page!!.acquireModule("HRBridgeModule")
    }

    @After
    fun tearDown() {
        RxHttpInit.extraInterceptors -= recorder
        System.clearProperty("miravik.server")
        server.stop()
    }

    /** Runs the main looper until the call's callback comes back (the module works on other threads). */
    private fun await(call: ((JSONObject) -> Unit) -> Unit): JSONObject {
        var result: JSONObject? = null
        call { result = it }
        // Waits up to 10 s. Each pass idles the main looper so that callbacks posted there run,
        // then sleeps 5 ms so worker threads can progress. On timeout, checkNotNull throws with
        // "no callback".
        val deadline = System.currentTimeMillis() + 10_000
        while (result == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return checkNotNull(result) { "no callback" }
    }

    /**
     * Builds a Kuikly JSONObject from the pairs; a repeated key keeps the later value.
     */
    private fun json(vararg pairs: Pair<String, Any?>) = JSONObject().apply { pairs.forEach { (k, v) -> put(k, v) } }

    /** The login pages' requests (SMS code, then the code for tokens), then notifyLoginSuccess with the tokens. */
    private fun login(phone: String): JSONObject {
        // No token exists yet, so the first two requests go without one. The SMS code is read back
        // from the test server.
        await { bridge.httpRequest("/api/v1/sms/create", "POST", json("phone" to phone, "ticket" to "t", "randstr" to "r", "type" to 1),
            requiresToken = false, callbackFn = it) }
        val tokens = await { bridge.httpRequest("/api/v1/auth/token", "POST",
            json("grant_type" to "password", "username" to phone, "password" to server.smsCode(phone)),
            json("Content-Type" to "application/x-www-form-urlencoded"), requiresToken = false, callbackFn = it) }
            .optJSONObject("body")!!
        // The token response's snake_case fields are handed over under camelCase keys, and the
        // call must answer success.
        val done = await { bridge.notifyLoginSuccess(json("accessToken" to tokens.optString("access_token"),
            "refreshToken" to tokens.optString("refresh_token"), "expiresIn" to tokens.optInt("expires_in")), it) }
        assertTrue(done.toString(), done.optBoolean("success"))
        return tokens
    }

    @Test
    fun notifyLoginSuccessStoresTheTokensAndFetchesTheUserInfo() {
        val before = System.currentTimeMillis()
        val tokens = login("13800000011")

        assertEquals(tokens.optString("access_token"), mmkv.decodeString("BASE_ACCESS_TOKEN"))
        assertEquals(tokens.optString("refresh_token"), mmkv.decodeString("BASE_REFRESH_TOKEN"))
        assertEquals(7200, org.json.JSONObject(mmkv.decodeString("BASE_TOKEN_RESPONSE")!!).getInt("expires_in"))
        val expiry = mmkv.decodeLong("KEY_TOKEN_EXPIRE_TIME", 0L)
        // An expires_in of 7200 s is 7,200,000 ms. The stored expiry must therefore lie between
        // the start time plus 7,200,000 and now plus 7,200,000.
        assertTrue(expiry in before + 7_200_000..System.currentTimeMillis() + 7_200_000)

        // The user info fetched with the new token is cached and read back without the network
        val local = JSONObject(bridge.getLocalUserInfoSync().toString()).optJSONObject("data")!!
        assertEquals("13800000011", org.json.JSONObject(mmkv.decodeString("BASE_USER_INFO")!!).getString("phone"))
        assertTrue(local.optString("user_id").isNotEmpty())
        assertTrue(bridge.isLoggedIn())
        // The login flow ends by closing the login page's host
        assertTrue(host.isFinishing)
    }

    @Test
    fun httpRequestCarriesTheTokenAndSignatureAndReturnsTheBody() {
        val tokens = login("13800000012")
        // Cleared after login so that sent holds only the next request. single() fails on a retry
        // or an extra call.
        sent.clear()
        val reply = await { bridge.httpRequest("/api/v1/user/info/get", callbackFn = it) }

        assertTrue(reply.optBoolean("success"))
        assertEquals(200, reply.optInt("statusCode"))
        val body = reply.optJSONObject("body")!!
        assertEquals(0, body.optInt("code"))
        assertEquals("13800000012", body.optJSONObject("data")!!.optString("phone"))
        val request = sent.single()
        assertEquals("Bearer " + tokens.optString("access_token"), request.header("Authorization"))
        assertEquals("android", request.header("deviceType"))
        val timestamp = request.header("X-Timestamp")!!
        // The signature is expected over the path with the "/intelligent" prefix, followed by the
        // X-Timestamp value and salted with SignatureConfig.getSalt().
        assertEquals(SignatureUtils.generateSignature("/intelligent/api/v1/user/info/get$timestamp", SignatureConfig.getSalt()),
            request.header("X-Sign"))

        // A failing status comes back as a failure with the server's text
        val missing = await { bridge.httpRequest("/api/v1/no/such/path", callbackFn = it) }
        assertFalse(missing.optBoolean("success"))
        assertEquals(404, missing.optInt("statusCode"))
        assertTrue(missing.optString("message").contains("not found"))
    }

    @Test
    fun uploadGenerationImageReturnsTheServersUrl_andAProfileImageGoesUpAsJpeg() {
        login("13800000013")
        val png = placeholderPng(40, 30, "picked")
        val file = File(app.cacheDir, "picked.png").apply { writeBytes(png) }

        val reply = await { bridge.uploadGenerationImage(file.absolutePath, it) }
        assertTrue(reply.toString(), reply.optBoolean("success"))
        val data = reply.optJSONObject("data")!!
        assertTrue(data.optString("assetId").isNotEmpty())
        // The returned URL is fetched with the app's own client, and the bytes must equal the
        // uploaded PNG.
        val served = RxHttpInit.getOkHttpClient().newCall(Request.Builder().url(data.optString("imageUrl")).build()).execute()
            .use { it.body!!.bytes() }
        assertArrayEquals(png, served)

        // A profile image goes up as an upright JPEG; the editor needs the asset id back
        val profile = await { bridge.uploadProfileImage(file.absolutePath, "background", it) }.optJSONObject("data")!!
        assertEquals("background", profile.optString("profileType"))
        assertTrue(profile.optString("assetId").isNotEmpty())
        val jpeg = RxHttpInit.getOkHttpClient().newCall(Request.Builder().url(profile.optString("imageUrl")).build()).execute()
            .use { it.body!!.bytes() }
        val decoded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        assertEquals(40 to 30, decoded.width to decoded.height)
        // 0xFF 0xD8 is the JPEG start-of-image marker, and the size must stay 40 x 30.
        assertEquals(0xFF.toByte() to 0xD8.toByte(), jpeg[0] to jpeg[1])
    }

    @Test
    fun getImageInfoAndCropAvatarImageReadAndCutAnImage() {
        // 300 x 200: red on the left third, blue on the rest
        val bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.BLUE)
            // Columns 0..99 are red and columns 100..299 are blue.
            for (x in 0 until 100) for (y in 0 until 200) setPixel(x, y, Color.RED)
        }
        val file = File(app.cacheDir, "avatar.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        val info = await { bridge.getImageInfo("file://" + file.absolutePath, it) }.optJSONObject("data")!!
        assertEquals(300, info.optInt("width"))
        assertEquals(200, info.optInt("height"))

        // A 100 x 100 frame over the image scaled to cover it (150 x 100), moved 25 to the right:
        // the frame shows the image's left 100 x 100 at half size, 0..200 in its pixels.
        val crop = await { bridge.cropAvatarImage(file.absolutePath, 100f, 100f, 100f, 100f, 1f, 25f, 0f, it) }
        assertTrue(crop.toString(), crop.optBoolean("success"))
        val cut = BitmapFactory.decodeFile(crop.optJSONObject("data")!!.optString("path"))
        assertEquals(200, cut.width)
        assertEquals(200, cut.height)
        // The cut covers source x 0..199 at one source pixel per cut pixel. Red ends at source x
        // 100, so cut x 50 must be red and cut x 150 blue.
        val (left, right) = cut.getPixel(50, 100) to cut.getPixel(150, 100)
        assertTrue(Color.red(left) > 200 && Color.blue(left) < 60)
        assertTrue(Color.blue(right) > 200 && Color.red(right) < 60)
    }

    @Test
    fun anUnknownMethodAndAMissingParameterGiveTheirFailures() {
        // An unknown method name must answer status "failed" with METHOD_NOT_FOUND and a fixed
        // message.
        val unknown = await { bridge.toNative(false, "noSuchMethod", null, it, false) }
        assertEquals("failed", unknown.optString("status"))
        assertEquals("METHOD_NOT_FOUND", unknown.optString("errorCode"))
        assertEquals("方法不存在", unknown.optString("message"))

        // An empty source must be rejected with INVALID_PARAMS.
        val noSource = await { bridge.getImageInfo("", it) }
        assertFalse(noSource.optBoolean("success"))
        assertEquals("INVALID_PARAMS", noSource.optString("errorCode"))
        assertEquals("资源地址不能为空", noSource.optString("message"))

        // The file is never written, so the upload must report FILE_NOT_FOUND.
        val noFile = await { bridge.uploadGenerationImage(File(app.cacheDir, "gone.png").absolutePath, it) }
        assertEquals("FILE_NOT_FOUND", noFile.optString("errorCode"))
    }
}
