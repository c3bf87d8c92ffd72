/*
 * Calls the login endpoints through the shared HttpClient: one method posts a phone number to
 * request an SMS verification code, the other posts username and password to obtain tokens. Each
 * one builds a JSON payload, logs the request against the full URL, posts it, logs the response or
 * error, then maps the HttpResult into a sealed result through a private parser. The token call
 * masks the password in its log and replaces every failure message with one fixed prompt, while
 * keeping the parsed error code and description. The companion helpers only format and print text
 * and share no state.
 */
package com.miravik.kuikly.shared.api.login

import com.miravik.kuikly.shared.api.ApiConfig
import com.miravik.kuikly.shared.api.http.HttpClient
import com.miravik.kuikly.shared.api.http.HttpResult
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

/**
 * Login related API client.
 */
class LoginApi(
    private val http: HttpClient
) {
    /**
     * Sends a verification code to the specified phone number.
     */
    suspend fun sendCode(
        phone: String,
        ticket: String,
        randstr: String
    ): SendCodeResult {
        val payload = JSONObject().apply {
            put("phone", phone)
            put("ticket", ticket)
            put("randstr", randstr)
            put("type", 1)
        }
        // The full URL is built only for the log lines; http.post itself is given the relative
        // path.
        val fullUrl = buildFullUrl("/api/v1/sms/create")
        logRequest("POST", fullUrl, payload)
        val result = http.post("/api/v1/sms/create", payload, needAuth = false)

        return when (result) {
            is HttpResult.Success -> {
                logResponse("POST", fullUrl, result.statusCode, result.data)
                // An HTTP success can still be a failure here, because the body's own code field
                // decides the result.
                parseSendCodeResult(result.data)
            }
            is HttpResult.Error -> {
                logError("POST", fullUrl, result.statusCode, result.message)
                // errorCode carries the HTTP status, which may be null.
                SendCodeResult.Failure(message = result.message, errorCode = result.statusCode)
            }
        }
    }

    /**
     * Authenticates the user with phone number and verification code.
     */
    suspend fun authToken(
        username: String,
        password: String
    ): AuthTokenResult {
        val payload = JSONObject().apply {
            put("grant_type", "password")
            put("username", username)
            put("password", password)
        }
        // The header declares a form body, but the payload is still handed to http.post as a
        // JSONObject.
        val headers = JSONObject().apply {
            put("Content-Type", "application/x-www-form-urlencoded")
        }

        val fullUrl = buildFullUrl("/api/v1/auth/token")
        // 日志中不输出密码
        val loggedPayload = JSONObject().apply {
            put("grant_type", "password")
            put("username", username)
            put("password", "***")
        }
        logRequest("POST", fullUrl, loggedPayload, headers)

        val result = http.post(
            path = "/api/v1/auth/token",
            body = payload,
            headers = headers
        )

        val parsed = when (result) {
            is HttpResult.Success -> {
                // Only the body's code is logged, so tokens in the response are never printed.
                logResponse("POST", fullUrl, result.statusCode, JSONObject().apply {
                    put("code", result.data.optInt("code", -1))
                })
                parseAuthTokenResult(result.data)
            }
            is HttpResult.Error -> {
                logError("POST", fullUrl, result.statusCode, result.message)
                val (errorMessage, errorCode, errorDescription) = extractErrorInfo(result.message, result.statusCode)
                AuthTokenResult.Failure(
                    message = errorMessage,
                    errorCode = errorCode,
                    errorDescription = errorDescription
                )
            }
        }
        // 统一错误提示为验证码错误
        if (parsed is AuthTokenResult.Failure) {
            return parsed.copy(message = "验证码输入错误，请重试")
        }
        return parsed
    }

    private fun parseSendCodeResult(json: JSONObject): SendCodeResult {
        val code = json.optInt("code", -1)
        // Only body codes 0 or 200 count as success; a missing code reads as -1 and becomes a
        // Failure.
        if (code == 0 || code == 200) {
            return SendCodeResult.Success(json)
        }
        val msg = json.optString("message", "获取验证码失败")
        return SendCodeResult.Failure(msg)
    }

    private fun parseAuthTokenResult(json: JSONObject): AuthTokenResult {
        println("parseAuthTokenResult | code=${json.optInt("code", -1)}")

        val code = json.optInt("code", -1)
        // Accepts either snake_case or camelCase keys, preferring snake_case.
        val accessToken = json.optString("access_token", "")
            .ifBlank { json.optString("accessToken", "") }
        // Failure needs both a non-success code and no token, e.g. {"access_token":"abc"} with no
        // code succeeds, and {"code":200} succeeds with an empty accessToken.
        if (code != 0 && code != 200 && accessToken.isEmpty()) {
            val message = json.optString("message", "验证码输入错误，请重试")
            val dataObj = json.optJSONObject("data")
            // When a data object exists but lacks error_code, this yields -1 and does not fall
            // back to the top-level key, since optInt never returns null.
            val errorCode = dataObj?.optInt("error_code", -1)
                ?: json.optInt("error_code", -1)
            val errorDescription = dataObj?.optString("error_description", "")
                ?: json.optString("error_description", "")
            return AuthTokenResult.Failure(
                message = message,
                errorCode = errorCode,
                errorDescription = errorDescription
            )
        }
        
        val refreshToken = json.optString("refresh_token", "")
            .ifBlank { json.optString("refreshToken", "") }
        // A missing or zero expires_in falls back to expiresIn.
        val expiresIn = json.optInt("expires_in", 0).let {
            if (it == 0) json.optInt("expiresIn", 0) else it
        }
        val userObj = json.optJSONObject("user")
        return AuthTokenResult.Success(
            accessToken = accessToken,
            refreshToken = refreshToken,
            expiresIn = expiresIn,
            userInfo = userObj,
            rawData = json
        )
    }

    private fun extractErrorInfo(
        message: String,
        statusCode: Int?
    ): Triple<String, Int?, String> {
        return try {
            // The error message may be a JSON body; if it is not, parsing throws and the catch
            // keeps the raw text.
            val json = JSONObject(message)
            val description = json.optString("error_description", "")
            // error_description wins over message, which in turn falls back to the raw text.
            val errorMessage = description.ifBlank {
                json.optString("message", message)
            }
            // The lookup order is code, then error_code, then the HTTP status, then 0; e.g.
            // {"error_code":40001} with status 400 gives 40001.
            val errorCode = json.optInt("code", json.optInt("error_code", statusCode ?: 0))
            Triple(errorMessage, errorCode, description)
        } catch (_: Exception) {
            Triple(message, statusCode, "")
        }
    }

    companion object {
        private fun buildFullUrl(path: String): String {
            // Trimming both sides joins base and path with exactly one slash, e.g. a base ending
            // in "/" plus "/api/v1/sms/create".
            val normalizedBase = ApiConfig.baseUrl.trimEnd('/')
            val normalizedPath = path.trimStart('/')
            return "$normalizedBase/$normalizedPath"
        }

        private fun logRequest(method: String, url: String, body: JSONObject?, headers: JSONObject? = null) {
            val message = buildString {
                appendLine("<------ LoginApi request start ------>")
                appendLine("$method $url")
                // body JSONObject toString() 返回的已经是 JSON 格式
                body?.let {
                    appendLine("body=$it")
                }
                headers?.let {
                    appendLine("headers=${it}")
                }
            }.trimEnd()
            println(message)
        }

        private fun logResponse(method: String, url: String, statusCode: Int?, data: JSONObject) {
            val message = buildString {
                appendLine("<------ LoginApi request end ------>")
                appendLine("$method $url")
                appendLine()
                // A null status prints as ???.
                appendLine(statusCode ?: "???")
                append(data.toString())
            }
            println(message)
        }

        private fun logError(method: String, url: String, statusCode: Int?, errorMessage: String) {
            val message = buildString {
                appendLine("<------ LoginApi request end ------>")
                appendLine("$method $url")
                appendLine()
                appendLine("${statusCode ?: "???"} ERROR")
                append(errorMessage)
            }
            println(message)
        }
    }
}
