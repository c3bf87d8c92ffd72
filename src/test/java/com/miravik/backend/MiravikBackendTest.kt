/*
 * Checks the backend replacement end to end through the app's own OkHttp client, so its
 * interceptors take part in every call. Each test instance starts its own server. setUp points the
 * miravik.server property at it and then initialises ObvoDor, NetUrl and RxHttpInit, and tearDown
 * clears the property and stops the server. The bridge helper sends raw requests and copies the
 * HTTP status into the answer under "http". login stores the exchanged tokens in mmkv, where the
 * repositories and the token interceptor read them.
 */
package com.miravik.backend

import android.net.Uri
import com.miravik.data.repository.request.UserRepository
import com.miravik.upload.model.AssetParams
import com.miravik.upload.model.FileUploadPart
import com.miravik.upload.repository.UploadRepository
import com.obvodor.core.ObvoDor
import com.obvodor.core.net.NetUrl
import com.obvodor.core.net.RxHttpInit
import com.obvodor.core.net.TimeSyncManager
import com.obvodor.core.net.interception.HttpTokenInterceptor
import com.obvodor.ext.util.mmkv
import java.io.ByteArrayInputStream
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The backend replacement reached through the app's own network stack (RxHttpInit's client and interceptors). */
@RunWith(RobolectricTestRunner::class)
class MiravikBackendTest {
    /**
     * JUnit builds a new instance for every test, so each test gets a freshly started server,
     * which tearDown stops.
     */
    private val server = MiravikBackend().start()
    private val app = RuntimeEnvironment.getApplication()

    /** HttpTokenInterceptor reuses a token refreshed in the last 3 s: each test starts and ends as a fresh process would. */
    private fun forgetLastRefresh() =
        HttpTokenInterceptor::class.java.getDeclaredField("lastRefreshSuccessTime").run { isAccessible = true; setLong(null, 0L) }

    @Before
    fun setUp() {
        // The field is static (setLong gets null as receiver), so without this reset a refresh
        // done by an earlier test in the same process could be reused.
        forgetLastRefresh()
        // Set before the three inits below, so anything they derive from it already names this
        // test's server.
        System.setProperty("miravik.server", server.url)
        ObvoDor.init(app)
        NetUrl.initEnvironment(app)
        RxHttpInit.init(app)
    }

    @After
    fun tearDown() {
        forgetLastRefresh()
        System.clearProperty("miravik.server")
        server.stop()
    }

    /** KRBridgeModule.httpRequest's request: BASE_URL + path on the app's client, the stored token, a JSON or form body. */
    private fun bridge(path: String, body: Any? = null): JSONObject {
        // trimEnd avoids a doubled slash when BASE_URL ends in '/' and the path starts with one.
        val request = Request.Builder().url(NetUrl.BASE_URL.trimEnd('/') + path)
            .addHeader("Authorization", "Bearer ${mmkv.decodeString("BASE_ACCESS_TOKEN") ?: ""}").addHeader("deviceType", "android")
        // A RequestBody, such as the form bodies below, is posted as it is; no body means GET;
        // anything else is posted as its toString() in JSON.
        when (body) {
            is RequestBody -> request.post(body)
            null -> request.get()
            else -> request.post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
        }
        // The answer must be a JSON object or the constructor throws. The status is added under
        // "http" because error answers, like the 400 for a wrong code, are checked through it. use
        // closes the response.
        RxHttpInit.getOkHttpClient().newCall(request.build()).execute()
            .use { return JSONObject(it.body!!.string()).put("http", it.code) }
    }

    /**
     * The SMS code is sent as the password of a password grant.
     */
    private fun exchange(phone: String, code: String) = bridge("/api/v1/auth/token",
        FormBody.Builder().add("grant_type", "password").add("username", phone).add("password", code).build())

    /** The login pages' requests, then what notifyLoginSuccess stores. */
    private fun login(phone: String) {
        bridge("/api/v1/sms/create", JSONObject(mapOf("phone" to phone, "ticket" to "t1", "randstr" to "@r", "type" to 1)))
        val tokens = exchange(phone, server.smsCode(phone)!!)
        mmkv.encode("BASE_ACCESS_TOKEN", tokens.getString("access_token"))
        mmkv.encode("BASE_REFRESH_TOKEN", tokens.getString("refresh_token"))
        // Expiry is stored in epoch milliseconds: an expires_in of 7200 puts it 7,200,000 ms after
        // now.
        mmkv.encode("KEY_TOKEN_EXPIRE_TIME", System.currentTimeMillis() + tokens.getLong("expires_in") * 1000)
    }

    @Test
    fun smsCodeIsExchangedForTokens_andAnExpiredTokenIsRefreshedByTheInterceptor() = runBlocking {
        val sent = bridge("/api/v1/sms/create", JSONObject(mapOf("phone" to "13800000001", "ticket" to "t1", "randstr" to "@r")))
        assertEquals(0, sent.getInt("code"))
        val code = server.smsCode("13800000001")!!
        // Choosing between two fixed codes by the real one guarantees the wrong code differs from
        // it.
        val wrong = exchange("13800000001", if (code == "000000") "111111" else "000000")
        assertEquals(400, wrong.getInt("http"))
        assertEquals(1000421, wrong.getInt("error_code"))
        assertEquals(7200, exchange("13800000001", code).getInt("expires_in"))
        assertEquals(400, exchange("13800000001", code).getInt("http")) // a code is used once

        login("13800000001")
        // Goes through UserRepository rather than bridge; the matching phone shows the app's own
        // request code picked up the tokens login stored.
        val info = UserRepository.getUserInfo().await()
        assertEquals("13800000001", info.data?.phone)
        assertEquals("USER_TYPE_GUEST", info.data?.user_type)

        // The server answers 221002 to the expired token; HttpTokenInterceptor refreshes it and sends again.
        val (access, refresh) = mmkv.decodeString("BASE_ACCESS_TOKEN") to mmkv.decodeString("BASE_REFRESH_TOKEN")
        // After this the stored access token is refused. Getting the same user id back, with a
        // changed stored token, shows that the interceptor refreshed and retried.
        server.expireAccessTokens()
        assertEquals(info.data?.user_id, UserRepository.getUserInfo().await().data?.user_id)
        assertNotEquals(access, mmkv.decodeString("BASE_ACCESS_TOKEN"))
        // The refresh token captured before the expiry, which the interceptor has just used, is
        // presented a second time.
        val spent = bridge("/api/v1/auth/token",
            FormBody.Builder().add("grant_type", "refresh_token").add("refresh_token", refresh!!).build())
        assertEquals("invalid_grant", spent.getString("error")) // a refresh token is spent once

        mmkv.removeValueForKey("BASE_ACCESS_TOKEN")
        // With no access token at all, the body carries the same code the expired token got.
        assertEquals(221002, bridge("/api/v1/user/info/get").getInt("code"))
    }

    @Test
    fun uploadIsStoredServedBackAndAudited() = runBlocking {
        login("13800000002")
        // A 30 x 20 image, which is why the width checked after finishing is 30.
        val png = placeholderPng(30, 20, "avatar")
        // Follows the app's upload sequence. It hashes the file and inits the upload with the hash
        // values. It sends the bytes as one part to the URL init returned, then finishes with that
        // single part numbered 1 and the SHA from the part answer. It returns the asset id.
        suspend fun upload(name: String): String {
            val file = File(app.cacheDir, name).apply { writeBytes(png) }
            val hash = UploadRepository.calculateFileHash(app, Uri.fromFile(file))
            val init = UploadRepository.initUpload(hash.fileName, hash.fileSha1, hash.fileType, hash.fileSize, hash.fileMd5,
                AssetParams(title = hash.fileName)).await().data!!
            val part = UploadRepository.uploadPart(init.uploadUrl, file.readBytes())
            assertEquals(0, part.code)
            val done = UploadRepository.finishUpload(init.uploadId, hash.fileCrc64, listOf(FileUploadPart(1, part.partSha!!))).await()
            assertEquals(30, done.data!!.width)
            return done.data!!.assetId
        }
        val assetId = upload("avatar.png")
        val asset = bridge("/api/v1/assets/get?asset_id=$assetId").getJSONObject("data")
        assertEquals("ASSET_STATUS_READY", asset.getString("status"))
        // The cdn_url is fetched with the same client and must return exactly the bytes uploaded.
        val served = RxHttpInit.getOkHttpClient().newCall(Request.Builder().url(asset.getString("cdn_url")).build()).execute()
            .use { it.body!!.bytes() }
        assertArrayEquals(png, served)

        // The same bytes under a different file name end up rejected, so the name is the only
        // thing that differs between the two assets.
        val bad = upload("赌博.png")
        assertEquals("ASSET_STATUS_REJECTED", bridge("/api/v1/assets/get?asset_id=$bad").getJSONObject("data").getString("status"))
        // The rejected asset cannot become an avatar; the accepted one is then sent as a number
        // together with a nickname.
        assertEquals(221010, bridge("/api/v1/user/info/update", JSONObject(mapOf("avatar_id" to bad))).getInt("code"))
        bridge("/api/v1/user/info/update", JSONObject(mapOf("avatar_id" to assetId.toLong(), "nick_name" to "小明")))
        val info = UserRepository.getUserInfo().await().data!!
        assertEquals(asset.getString("cdn_url"), info.avatar)
        assertEquals("小明", info.nick_name)
    }

    @Test
    fun taskRunsThroughItsStatesAndGuestTriesRunOut() {
        login("13800000003")
        // Every task is a text-to-image request for one 64 x 48 image; only the prompt changes.
        fun create(prompt: String) = bridge("/api/v1/tasks/create", JSONObject(mapOf("task_type" to 48,
            "task_sub_type" to "TASK_SUB_TYPE_TEXT_GEN_IMAGE", "payload_info" to JSONObject(mapOf("prompt" to prompt,
                "generate_num" to 1, "target_width" to 64, "target_height" to 48)))))
        assertEquals(221010, create("一张暴力海报").getInt("code"))
        val taskId = create("一只猫").getJSONObject("data").getString("task_id")
        // Three reads in a row are expected to step the task through display_status 10, 11 and 20,
        // so each get advances it by one state.
        val states = (1..3).map { bridge("/api/v1/tasks/get?task_id=$taskId").getJSONObject("data") }
        assertEquals(listOf(10, 11, 20), states.map { it.getInt("display_status") })
        assertEquals(95, states[2].getInt("sub_task_type"))
        val resource = states[2].getJSONArray("sub_tasks").getJSONObject(0).getJSONObject("result_info").getJSONObject("resource")
        val image = RxHttpInit.getOkHttpClient().newCall(Request.Builder().url(resource.getString("url")).build()).execute()
            .use { it.body!!.bytes() }
        // The result image is decoded to confirm it has the requested 64 x 48 size.
        assertEquals(64 to 48, ImageIO.read(ByteArrayInputStream(image)).let { it.width to it.height })

        // The refused prompt is not expected to use a try: the cat task plus guestFreeTries - 1
        // more succeed, and the next one gets 1000463.
        repeat(server.guestFreeTries - 1) { assertEquals(0, create("一只狗").getInt("code")) }
        assertEquals(1000463, create("一只狗").getInt("code"))
        server.advertiserPhones += "13800000003"
        assertEquals(0, create("一只狗").getInt("code"))
    }

    @Test
    fun rootDateSyncsTheSigningClockAndCollectorKeepsReports() {
        // RxHttpInit's time sync: a HEAD to the domain root, whose Date header TimeSyncManager keeps
        val date = RxHttpInit.getOkHttpClient().newCall(Request.Builder().url(NetUrl.getCurrentDomain()).head().build()).execute()
            .use { it.header("Date") }
        val clock = TimeSyncManager.getInstance(app)
        clock.syncServerTime(date)
        // The Date header has one-second resolution and the server runs in this same process, so
        // the kept offset is expected to be at most 1 either way.
        assertTrue(kotlin.math.abs(clock.getTimeOffset()) <= 1)

        // ZhiyanDefaultTransport's batch: each record a JSON string under "message"
        val record = JSONObject(mapOf("type" to "pv", "name" to "kuikly_home_page", "timestamp" to 1L))
        val batch = JSONObject(mapOf("topic" to "app", "host" to "android-native",
            "data" to JSONArray().put(JSONObject(mapOf("message" to record.toString(), "timestamp" to 1L)))))
        val status = RxHttpInit.getOkHttpClient().newCall(Request.Builder().url(server.url + "/collect")
            .post(batch.toString().toRequestBody("application/json".toMediaType())).build()).execute().use { it.code }
        assertEquals(200, status)
        // Exactly one event is recorded, with its name taken from inside the record's JSON string.
        assertEquals("kuikly_home_page", server.events.single()["name"])
    }
}
