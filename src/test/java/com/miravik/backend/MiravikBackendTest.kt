package com.miravik.backend

import com.obvodor.core.net.TimeSyncManager
import com.obvodor.core.net.interception.UserAgentInterceptor
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Drives the backend replacement with requests shaped the way the app's request code builds them. */
@RunWith(RobolectricTestRunner::class)
class MiravikBackendTest {
    private val server = MiravikBackend().start()
    private val app = RuntimeEnvironment.getApplication()
    private val client = OkHttpClient.Builder().addInterceptor(UserAgentInterceptor(app)).build()

    @After
    fun stop() = server.stop()

    /** The native bridge's request: Bearer token, deviceType, JSON body or query under BASE_URL. */
    private fun api(path: String, token: String?, body: Any? = null): JSONObject {
        val request = Request.Builder().url(server.url + "/intelligent" + path)
            .header("Authorization", "Bearer ${token.orEmpty()}").header("deviceType", "android")
        when (body) {
            is RequestBody -> request.post(body)
            null -> request.get()
            else -> request.post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
        }
        client.newCall(request.build()).execute().use { return JSONObject(it.body!!.string()).put("http", it.code) }
    }

    private fun login(phone: String): String {
        api("/api/v1/sms/create", null, JSONObject(mapOf("phone" to phone, "ticket" to "t", "randstr" to "r", "type" to 1)))
        val form = FormBody.Builder().add("grant_type", "password").add("username", phone).add("password", server.smsCode(phone)!!).build()
        return api("/api/v1/auth/token", null, form).getString("access_token")
    }

    @Test
    fun smsCodeIsExchangedForTokensThatRefreshAndExpire() {
        val sent = api("/api/v1/sms/create", null, JSONObject(mapOf("phone" to "13800000001", "ticket" to "t", "randstr" to "r", "type" to 1)))
        assertEquals(0, sent.getInt("code"))
        val code = server.smsCode("13800000001")!!
        fun exchange(password: String) = api("/api/v1/auth/token", null,
            FormBody.Builder().add("grant_type", "password").add("username", "13800000001").add("password", password).build())

        val wrong = exchange(if (code == "000000") "111111" else "000000")
        assertEquals(400, wrong.getInt("http"))
        assertEquals(1000421, wrong.getInt("error_code"))
        val tokens = exchange(code)
        assertEquals(7200, tokens.getInt("expires_in"))
        assertEquals(400, exchange(code).getInt("http")) // a code is used once

        val info = api("/api/v1/user/info/get", tokens.getString("access_token"))
        assertEquals("13800000001", info.getJSONObject("data").getString("phone"))
        assertEquals("USER_TYPE_GUEST", info.getJSONObject("data").getString("user_type"))
        assertEquals(221002, api("/api/v1/user/info/get", null).getInt("code"))

        // HttpTokenInterceptor's refresh: form grant, flat token fields; a refresh token is spent once
        fun refresh(token: String) = api("/api/v1/auth/token", null,
            FormBody.Builder().add("grant_type", "refresh_token").add("refresh_token", token).build())
        val renewed = refresh(tokens.getString("refresh_token"))
        assertEquals("invalid_grant", refresh(tokens.getString("refresh_token")).getString("error"))
        server.expireAccessTokens()
        assertEquals(221002, api("/api/v1/user/info/get", tokens.getString("access_token")).getInt("code"))
        val fresh = refresh(renewed.getString("refresh_token")).getString("access_token")
        assertEquals(0, api("/api/v1/user/info/get", fresh).getInt("code"))
    }

    @Test
    fun uploadIsStoredServedBackAndAudited() {
        val token = login("13800000002")
        fun upload(name: String, bytes: ByteArray): JSONObject {
            val init = api("/muse/upload/init", token, JSONObject(mapOf("file_name" to name, "file_size" to bytes.size, "task_type" to 9,
                "asset_type" to 2, "asset_params" to JSONObject(mapOf("title" to name, "asset_type" to 2))))).getJSONObject("data")
            // UploadRepository.uploadPart: raw bytes to the absolute upload_url, partnum filled in
            val partUrl = init.getString("upload_url").replace("partnum=", "partnum=1")
            val part = client.newCall(Request.Builder().url(partUrl).post(bytes.toRequestBody("application/octet-stream".toMediaType())).build())
                .execute().use { JSONObject(it.body!!.string()) }
            assertEquals(0, part.getInt("code"))
            val parts = JSONArray().put(JSONObject(mapOf("part_num" to 1, "part_sha1" to part.getString("partSha"))))
            return api("/muse/upload/finish", token, JSONObject(mapOf("upload_id" to init.getString("upload_id"), "file_crc64" to "0",
                "file_upload_parts" to parts))).getJSONObject("data")
        }
        val png = placeholderPng(30, 20, "avatar")
        val done = upload("avatar.png", png)
        assertEquals(30, done.getInt("width"))
        val served = client.newCall(Request.Builder().url(done.getString("cdn_url")).build()).execute().use { it.body!!.bytes() }
        assertArrayEquals(png, served)
        val asset = api("/api/v1/assets/get?asset_id=" + done.getString("asset_id"), token).getJSONObject("data")
        assertEquals("ASSET_STATUS_READY", asset.getString("status"))

        val bad = upload("赌博.png", png)
        val rejected = api("/api/v1/assets/get?asset_id=" + bad.getString("asset_id"), token).getJSONObject("data")
        assertEquals("ASSET_STATUS_REJECTED", rejected.getString("status"))
        assertEquals(221010, api("/api/v1/user/info/update", token, JSONObject(mapOf("avatar_id" to bad.getString("asset_id")))).getInt("code"))
        api("/api/v1/user/info/update", token, JSONObject(mapOf("avatar_id" to done.getString("asset_id"), "nick_name" to "小明")))
        val info = api("/api/v1/user/info/get", token).getJSONObject("data")
        assertEquals(done.getString("cdn_url"), info.getString("avatar"))
        assertEquals("小明", info.getString("nick_name"))
    }

    @Test
    fun taskRunsThroughItsStatesAndGuestTriesRunOut() {
        val token = login("13800000003")
        fun create(prompt: String) = api("/api/v1/tasks/create", token, JSONObject(mapOf("task_type" to 48,
            "task_sub_type" to "TASK_SUB_TYPE_TEXT_GEN_IMAGE", "payload_info" to JSONObject(mapOf("prompt" to prompt,
                "generate_num" to 1, "target_width" to 64, "target_height" to 48)))))
        assertEquals(221010, create("一张暴力海报").getInt("code"))
        val taskId = create("一只猫").getJSONObject("data").getString("task_id")
        val states = (1..3).map { api("/api/v1/tasks/get?task_id=$taskId", token).getJSONObject("data") }
        assertEquals(listOf(10, 11, 20), states.map { it.getInt("display_status") })
        assertEquals(95, states[2].getInt("sub_task_type"))
        val resource = states[2].getJSONArray("sub_tasks").getJSONObject(0).getJSONObject("result_info").getJSONObject("resource")
        val image = client.newCall(Request.Builder().url(resource.getString("url")).build()).execute().use { it.body!!.bytes() }
        assertEquals(64 to 48, ImageIO.read(ByteArrayInputStream(image)).let { it.width to it.height })

        repeat(server.guestFreeTries - 1) { assertEquals(0, create("一只狗").getInt("code")) }
        assertEquals(1000463, create("一只狗").getInt("code"))
        server.advertiserPhones += "13800000003"
        assertEquals(0, create("一只狗").getInt("code"))
    }

    @Test
    fun rootDateSyncsTheSigningClockAndCollectorKeepsReports() {
        // RxHttpInit's time sync: a HEAD to the domain root, only the Date header is read
        val date = client.newCall(Request.Builder().url(server.url).head().build()).execute().use { it.header("Date") }
        val clock = TimeSyncManager.getInstance(app)
        clock.syncServerTime(date)
        assertTrue(kotlin.math.abs(clock.getTimeOffset()) <= 1)

        // ZhiyanDefaultTransport's batch: each record a JSON string under "message"
        val record = JSONObject(mapOf("type" to "pv", "name" to "kuikly_home_page", "timestamp" to 1L))
        val batch = JSONObject(mapOf("topic" to "app", "host" to "android-native",
            "data" to JSONArray().put(JSONObject(mapOf("message" to record.toString(), "timestamp" to 1L)))))
        val status = client.newCall(Request.Builder().url(server.url + "/collect")
            .post(batch.toString().toRequestBody("application/json".toMediaType())).build()).execute().use { it.code }
        assertEquals(200, status)
        assertEquals("kuikly_home_page", server.events.single()["name"])
    }
}
