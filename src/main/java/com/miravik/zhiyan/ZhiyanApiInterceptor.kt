/*
 * OkHttp interceptor that reports each call to the "api" plugin of the shared reporter, when one
 * exists. Before sending, it captures the request body, or a JSON form of the query string when
 * there is no body, and opens a record. After the response arrives, it peeks at the body, pulls
 * out a business code and trace id, and reports the result. Network exceptions are reported with
 * status 0 and then rethrown. Other reporting failures are swallowed, so they do not change the
 * response returned to the caller.
 */
package com.miravik.zhiyan

import okhttp3.Interceptor
import okhttp3.Response

class ZhiyanApiInterceptor : Interceptor {

    companion object {}

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // With no shared reporter, this is null and the request still proceeds, just without any
        // reporting.
        val reporter = ZhiyanReporter.shared?.getPlugin("api") as ZhiyanAPIPlugin?

        // 在发送请求前读取请求体（必须在 proceed 前读取）
        val requestBody: String?
        if (request.body != null) {
            // The body has to be read before proceed, because once the request is sent it may no
            // longer be readable.
            requestBody = request.body?.let { safeReadRequestBody(it) }
        } else {
            requestBody = queryParamsToJson(request.url.query)
        }

        // 创建请求记录
        val record = reporter?.createRequestRecord(
            url = request.url.encodedPath,
            method = request.method,
            requestBody = requestBody
        )

        var response: Response
        try {
            response = chain.proceed(request)
        } catch (e: Exception) {
            // 网络异常也上报
            if (record != null && reporter != null) {
                try {
                    // Status 0 falls outside 200..299, so under the default rule the failure is
                    // reported as "api_error".
                    reporter.onResponse(record, statusCode = 0, errorMessage = e.message ?: e.javaClass.simpleName)
                } catch (_: Exception) {}
            }
            // Rethrowing keeps the original network failure visible to the caller.
            throw e
        }

        // 请求完成后上报
        if (record != null && reporter != null) {
            try {
                // Peeking copies the body, so the caller can still read the real response body
                // afterwards.
                val responseBodyStr = safeReadResponseBody(response)

                // 尝试从 JSON 提取 bizCode 和 traceId
                var bizCode: Int? = null
                var traceId: String? = null
                if (responseBodyStr != null) {
                    try {
                        val json = org.json.JSONObject(responseBodyStr)
                        // A body that is not a JSON object throws here; the exception is ignored,
                        // leaving both bizCode and traceId null.
                        if (json.has("code")) bizCode = json.optInt("code")
                        if (json.has("trace_id")) traceId = json.optString("trace_id")
                    } catch (_: Exception) {}
                }

                // 也检查 header 中的 traceId
                val headerTraceId = response.header("x-trace-id")
                // The x-trace-id header takes priority over a trace_id found in the body.
                val finalTraceId = headerTraceId ?: traceId

                reporter.onResponse(
                    record,
                    statusCode = response.code,
                    bizCode = bizCode,
                    responseBody = responseBodyStr,
                    pagePath = finalTraceId
                )
            } catch (_: Exception) {}
        }

        return response
    }

    private fun safeReadRequestBody(body: okhttp3.RequestBody): String? {
        return try {
            val buffer = okio.Buffer()
            body.writeTo(buffer)
            val str = buffer.readUtf8()
            // For example, a 3000-character body becomes its first 2048 characters followed by
            // "...(truncated)".
            if (str.length > 2048) str.substring(0, 2048) + "...(truncated)" else str
        } catch (_: Exception) { null }
    }

    private fun safeReadResponseBody(response: Response): String? {
        return try {
            // At most 2049 bytes are peeked, so a longer body is cut before the length check
            // applies.
            val str = response.peekBody(2049).string()
            if (str.length > 2048) str.substring(0, 2048) + "...(truncated)" else str
        } catch (_: Exception) { null }
    }

    private fun queryParamsToJson(query: String?): String? {
        // A null or empty query produces no requestBody at all.
        if (query.isNullOrEmpty()) return null
        return try {
            val params = mutableMapOf<String, Any>()
            // For "a=1&b=2&a=3", "1" is stored first, then the repeated "a" turns it into a list,
            // giving {"a":["1","3"],"b":"2"}; pairs without '=' are skipped.
            query.split("&").forEach { pair ->
                val idx = pair.indexOf('=')
                if (idx >= 0) {
                    val key = pair.substring(0, idx)
                    val value = pair.substring(idx + 1)
                    val existing = params[key]
                    if (existing == null) {
                        params[key] = value
                    } else if (existing is MutableList<*>) {
                        @Suppress("UNCHECKED_CAST")
                        (existing as MutableList<Any?>).add(value)
                    } else {
                        params[key] = mutableListOf(existing.toString(), value)
                    }
                }
            }
            val json = org.json.JSONObject()
            params.forEach { (k, v) ->
                if (v is List<*>) {
                    val arr = org.json.JSONArray()
                    v.forEach { arr.put(it) }
                    json.put(k, arr)
                } else {
                    json.put(k, v)
                }
            }
            json.toString()
        } catch (_: Exception) { null }
    }
}
