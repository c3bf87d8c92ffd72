package com.miravik.backend

import com.obvodor.core.net.NetUrl
import com.obvodor.core.net.RxHttpInit
import com.obvodor.ext.util.mmkv
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** A request as KRBridgeModule.httpRequest sends it: the app's client, the stored token; a body other than a RequestBody goes as JSON. */
fun api(path: String, body: Any? = null): JSONObject {
    val request = Request.Builder().url(NetUrl.BASE_URL.trimEnd('/') + path)
        .addHeader("Authorization", "Bearer ${mmkv.decodeString("BASE_ACCESS_TOKEN") ?: ""}")
    when (body) {
        is RequestBody -> request.post(body)
        null -> request.get()
        else -> request.post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
    }
    RxHttpInit.getOkHttpClient().newCall(request.build()).execute().use { return JSONObject(it.body!!.string()) }
}

/** The login pages' requests, then the tokens stored as notifyLoginSuccess stores them; the user's id. */
fun MiravikBackend.login(phone: String): String {
    api("/api/v1/sms/create", JSONObject(mapOf("phone" to phone, "ticket" to "t", "randstr" to "r", "type" to 1)))
    val tokens = api("/api/v1/auth/token", FormBody.Builder().add("grant_type", "password").add("username", phone)
        .add("password", smsCode(phone)!!).build())
    mmkv.encode("BASE_ACCESS_TOKEN", tokens.getString("access_token"))
    mmkv.encode("BASE_REFRESH_TOKEN", tokens.getString("refresh_token"))
    mmkv.encode("KEY_TOKEN_EXPIRE_TIME", System.currentTimeMillis() + tokens.getLong("expires_in") * 1000)
    return tokens.getJSONObject("user").getString("user_id")
}
