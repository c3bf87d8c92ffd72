/*
 * Sends HTTP requests through a bridge module and converts the bridge's JSON reply into an
 * HttpResult. post hands off to request, which builds the URL with buildFullUrl, merges headers,
 * calls bridge.httpRequest and maps the reply's success flag to Success or Error.
 */
package com.miravik.kuikly.shared.api.http

import com.miravik.kuikly.shared.api.ApiConfig
import com.miravik.kuikly.shared.base.BridgeModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

/**
 * HTTP 客户端，通过桥接模块发送请求
 */
class HttpClient(
    private val baseUrl: String,
    private val bridge: BridgeModule
) {

    suspend fun post(
        path: String,
        body: JSONObject? = null,
        headers: JSONObject? = null,
        needAuth: Boolean = true
    ): HttpResult {
        return request(path, "POST", body, headers, needAuth)
    }


    private suspend fun request(
        path: String,
        method: String,
        body: JSONObject?,
        headers: JSONObject?,
        needAuth: Boolean
    ): HttpResult {
        val fullUrl = buildFullUrl(path)
        val requestHeaders = JSONObject().apply {
            put("Content-Type", "application/json")
            // Caller headers are put after the default, so a caller Content-Type replaces it.
            headers?.keys()?.forEach { key ->
                put(key, headers.optString(key, ""))
            }
        }

        // needAuth passes through as requiresToken; a null reply becomes an Error with status 0.
        val response = bridge.httpRequest(
            url = fullUrl,
            method = method,
            params = body,
            headers = requestHeaders,
            requiresToken = needAuth
        ) ?: return HttpResult.Error("空响应", 0)

        // A reply without a success flag is treated as a failure.
        if (response.optBoolean("success", false)) {
            val bodyVal = response.opt("body")
            val statusCode = response.optInt("statusCode", 200)
            // The body may arrive as an object or as JSON text; text that fails to parse, or any
            // other type, yields an empty object instead of an error.
            val data = when (bodyVal) {
                is JSONObject -> bodyVal
                is String -> try {
                    JSONObject(bodyVal)
                } catch (_: Throwable) {
                    JSONObject()
                }
                else -> JSONObject()
            }
            return HttpResult.Success(data, statusCode)
        } else {
            val errMsg = response.optString("message", "请求失败")
            val statusCode = response.optInt("statusCode", 0)
            return HttpResult.Error(errMsg, statusCode)
        }
    }

    private fun buildFullUrl(path: String): String {
        if (path.startsWith("http://") || path.startsWith("https://")) {
            return path
        }
        val base = baseUrl.trimEnd('/').ifEmpty { ApiConfig.baseUrl.trimEnd('/') }
        val fullUrl = if (base.isEmpty()) path else "$base/${path.trimStart('/')}"
        println("[HttpClient.buildFullUrl] baseUrl='$baseUrl' | ApiConfig.baseUrl='${ApiConfig.baseUrl}' | path='$path' | fullUrl='$fullUrl'")
        return fullUrl
    }
}
