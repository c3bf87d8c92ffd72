/*
 * Sends HTTP requests through the native bridge module and returns parsed ApiResponse values, by
 * callback or as suspend functions. Each public call builds the query string from params, merges
 * caller headers over ApiConfig.defaultHeaders, then goes through request or requestAsync, which
 * call bridgeModule.httpRequest and hand the raw JSON to ApiResponseParser. Around every request a
 * log context is built with a per-client sequence number, and the response is normalized field by
 * field for logging. Calls to the user info update path also print probe lines at start, at
 * callback or return, and on exception.
 */
package com.miravik.kuikly.shared.api

import com.miravik.kuikly.shared.base.BasePager
import com.miravik.kuikly.shared.base.BridgeModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONArray
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

/**
 * 绑定到 BasePager 的 ApiClient 构造函数。
 * 使用 acquireModule 获取框架管理的模块实例。
 */
public fun BasePager.createApiClient(): ApiClient {
    // The client keeps this module instance for all of its requests.
    val module = acquireModule<BridgeModule>("HRBridgeModule")
    return ApiClient(module)
}

/**
 * 通用 HTTP 客户端
 *
 * 基于原生桥接通道发起请求，统一处理 Header 注入和响应解析。
 *
 * ```kotlin
 * val client = ApiClient(bridgeModule)
 *
 * client.get("/api/articles") { result -> ... }
 * ```
 */
class ApiClient(private val bridgeModule: BridgeModule) {
    /**
     * Incremented by nextRequestId for each request; it lives per ApiClient instance, so IDs are
     * unique only within one client.
     */
    private var requestSequence: Long = 0

    /**
     * 发送 GET 请求（回调模式）
     *
     * @param path    请求路径
     * @param params  查询参数（拼接到 path 之后）
     * @param headers 额外 Header（会 merge 公共 Header，同名以此为准）
     */
    fun get(
        path: String,
        params: Map<String, Any?>? = null,
        headers: Map<String, String>? = null,
        flag: Boolean? = false,
        onSuccess: (ApiResponse) -> Unit,
        onError: ((ApiError) -> Unit)? = null
    ) {
        // Params are encoded into the path here; headers are merged separately and never affect
        // the URL.
        val fullPath = buildPathWithParams(path, params)
        request(
            method = "GET",
            path = fullPath,
            body = null,
            headers = mergeHeaders(headers),
            flag = flag,
            onSuccess = onSuccess,
            onError = onError
        )
    }

    /**
     * Recursively flattens params into key/value pairs: nested maps get dotted keys and lists
     * repeat the key, e.g. {"f": {"tag": "a"}, "ids": [1, 2]} gives f.tag=a, ids=1, ids=2.
     */
    private fun flattenQueryParams(prefix: String, value: Map<String, Any?>): List<Pair<String, String>> {
        val result = mutableListOf<Pair<String, String>>()
        value.forEach { (rawKey, rawValue) ->
            val key = if (prefix.isNotEmpty()) "$prefix.$rawKey" else rawKey
            when (rawValue) {
                is Map<*, *> -> {
                    val nested = rawValue.entries
                        .mapNotNull { entry ->
                            val nestedKey = entry.key
                            val nestedValue = entry.value
                            // Null values inside nested maps are dropped before recursing;
                            // non-string keys are converted with toString.
                            if (nestedValue == null) null else nestedKey.toString() to nestedValue
                        }
                        .toMap()
                    result.addAll(flattenQueryParams(key, nested))
                }
                is List<*> -> {
                    rawValue.forEach { item ->
                        result.add(key to item.toString())
                    }
                }
                else -> result.add(key to rawValue.toString())
            }
        }
        return result
    }

    /**
     * 发送 POST 请求（回调模式）
     */
    fun post(
        path: String,
        body: JSONObject? = null,
        headers: Map<String, String>? = null,
        flag: Boolean? = false,
        onSuccess: (ApiResponse) -> Unit,
        onError: ((ApiError) -> Unit)? = null
    ) {
        request(
            method = "POST",
            path = path,
            body = body,
            headers = mergeHeaders(headers),
            flag = flag,
            onSuccess = onSuccess,
            onError = onError
        )
    }

    /**
     * 发起 GET 请求（suspend 版本）
     *
     * @param path    请求路径
     * @param params  查询参数（拼接到 path 之后）
     * @param headers 额外 Header（会 merge 公共 Header，同名以此为准）
     * @return 解析后的响应结果
     */
    suspend fun getAsync(
        path: String,
        params: Map<String, Any?>? = null,
        headers: Map<String, String>? = null,
        flag: Boolean? = false
    ): ApiResponse {
        val fullPath = buildPathWithParams(path, params)
        return requestAsync(
            method = "GET",
            path = fullPath,
            body = null,
            headers = mergeHeaders(headers),
            flag = flag
        )
    }

    /**
     * 发起 POST 请求（suspend 版本）
     *
     * @param path    请求路径
     * @param body    请求体
     * @param headers 额外 Header（会 merge 公共 Header，同名以此为准）
     * @return 解析后的响应结果
     */
    suspend fun postAsync(
        path: String,
        body: JSONObject? = null,
        headers: Map<String, String>? = null,
        flag: Boolean? = false
    ): ApiResponse {
        return requestAsync(
            method = "POST",
            path = path,
            body = body,
            headers = mergeHeaders(headers),
            flag = flag
        )
    }

    /**
     * Callback path: a synchronous exception from httpRequest goes to the outer catch, while the
     * callback parses the result itself and routes failures to onError.
     */
    private fun request(
        method: String,
        path: String,
        body: JSONObject?,
        headers: Map<String, String>?,
        flag: Boolean?,
        onSuccess: (ApiResponse) -> Unit,
        onError: ((ApiError) -> Unit)?
    ) {
        // Prints only when the path is the user info update endpoint.
        printUserInfoUpdateProbe(
            stage = "request-start",
            method = method,
            path = path,
            headers = headers,
            body = body
        )
        val requestContext = createRequestLogContext(method, path, headers, body)
        try {
            bridgeModule.httpRequest(
                url = path,
                method = method,
                params = body,
                headers = headers.toJsonObject(),
                ignoreToast = flag
            ) { result ->
                printUserInfoUpdateProbe(
                    stage = "request-callback",
                    method = method,
                    path = path,
                    headers = headers,
                    body = body,
                    response = result
                )
                logResponse(requestContext, result, null)
                // This catch also receives any exception thrown by onSuccess itself, which is
                // reported to onError as a parse failure.
                try {
                    onSuccess(ApiResponseParser.INSTANCE.parseRaw(result))
                } catch (e: Exception) {
                    bridgeModule.log("ApiClient response parse error: ${e.message}")
                    val error = ApiError(null, message = "响应解析失败: ${e.message ?: "未知错误"}", details = e.stackTraceToString())
                    // When onError is null, the failure is only logged through the bridge.
                    onError?.invoke(error)
                }
            }
        } catch (e: Exception) {
            printUserInfoUpdateProbe(
                stage = "request-exception",
                method = method,
                path = path,
                headers = headers,
                body = body,
                throwable = e
            )
            logResponse(requestContext, null, e)
            bridgeModule.log("ApiClient request error: ${e.message}")
            // The error code stays null; the stack trace goes into details.
            val error = ApiError(null, message = "网络请求失败: ${e.message ?: "未知错误"}", details = e.stackTraceToString())
            onError?.invoke(error)
        }
    }

    /**
     * Suspend path: it does not throw Exception to the caller, and exceptions from the request or
     * from parseRaw both become an ApiResponse with success false, status 0 and no body.
     */
    private suspend fun requestAsync(
        method: String,
        path: String,
        body: JSONObject?,
        headers: Map<String, String>?,
        flag: Boolean?
    ): ApiResponse {
        printUserInfoUpdateProbe(
            stage = "requestAsync-start",
            method = method,
            path = path,
            headers = headers,
            body = body
        )
        val requestContext = createRequestLogContext(method, path, headers, body)
        return try {
            val result = bridgeModule.httpRequest(
                url = path,
                method = method,
                params = body,
                headers = headers.toJsonObject(),
                ignoreToast = flag
            )
            printUserInfoUpdateProbe(
                stage = "requestAsync-return",
                method = method,
                path = path,
                headers = headers,
                body = body,
                response = result
            )
            logResponse(requestContext, result, null)
            ApiResponseParser.INSTANCE.parseRaw(result)
        } catch (e: Exception) {
            printUserInfoUpdateProbe(
                stage = "requestAsync-exception",
                method = method,
                path = path,
                headers = headers,
                body = body,
                throwable = e
            )
            logResponse(requestContext, null, e)
            bridgeModule.log("ApiClient request error: ${e.message}")
            ApiResponse(false, 0, null, ApiError(null, message = "网络请求失败: ${e.message ?: "未知错误"}", details = e.stackTraceToString()))
        }
    }

    /**
     * The timestamp is taken once and used for both the request ID and the start time that
     * logResponse later measures against.
     */
    private fun createRequestLogContext(
        method: String,
        path: String,
        headers: Map<String, String>?,
        body: JSONObject?
    ): RequestLogContext {
        val requestTimestamp = nowTimestampMs()
        val context = RequestLogContext(
            requestId = nextRequestId(requestTimestamp),
            method = method,
            requestUrl = path,
            requestTimestamp = requestTimestamp,
            headers = headers,
            params = extractQueryParams(path),
            body = body?.let { normalizeLogValue(it) }
        )
        // Called before the request is sent, so the request is logged even if sending throws.
        printRequestLog(context)
        return context
    }

    private fun printRequestLog(context: RequestLogContext) {
        // When pretty logging is off, the entry map is not built.
        if (!shouldPrintPrettyNetworkLog()) {
            return
        }

        linkedMapOf(
            "requestId" to context.requestId,
            "method" to context.method,
            "url" to context.requestUrl,
            "headers" to (context.headers ?: emptyMap<String, Any?>()),
            "params" to context.params,
            "body" to context.body,
            "timestamp" to context.requestTimestamp
        )
    }

    /**
     * Derives the log fields from the bridge's response JSON, or from the throwable on the
     * exception path, where body is null.
     */
    private fun logResponse(
        context: RequestLogContext,
        body: JSONObject?,
        throwable: Throwable?
    ) {
        if (!shouldPrintPrettyNetworkLog()) {
            return
        }

        val success = body?.optBoolean("success", false) ?: false
        val statusCode = body?.optInt("statusCode", 0) ?: 0
        // Tries statusText, then message, then "OK" for a 2xx code; e.g. both blank with
        // statusCode 204 gives "OK", and with 500 gives an empty string.
        val statusText = (body?.optString("statusText").orEmpty().ifBlank { body?.optString("message").orEmpty() })
            .ifBlank { if (statusCode in 200..299) "OK" else "" }
        // optLong defaults to -1, and takeIf keeps only non-negative values, so a reported 120
        // stays 120 while a missing field becomes null and falls back.
        val durationMs = body?.optLong("durationMs", -1L).takeIf { it != null && it >= 0L }
        val endTimestamp = nowTimestampMs()
        // The fallback is -1 when the start time is not positive or the end time is earlier than
        // the start.
        val fallbackDuration = if (context.requestTimestamp <= 0L || endTimestamp < context.requestTimestamp) {
            -1L
        } else {
            endTimestamp - context.requestTimestamp
        }
        val durationMillis = durationMs ?: fallbackDuration
        val responseHeaders = normalizeResponseHeaders(body)
        val parsedBody = normalizeLogValue(body?.opt("body"))
        // A blank rawBody is treated as absent.
        val rawBody = body?.opt("rawBody")?.toString()?.ifBlank { null }

        // A body string that is not JSON-shaped is moved out of body and into rawBody, unless the
        // response already carried a rawBody.
        linkedMapOf(
            "requestId" to context.requestId,
            "success" to success,
            "statusCode" to statusCode,
            "statusText" to statusText,
            "durationMs" to durationMillis,
            "responseHeaders" to responseHeaders,
            "body" to if (parsedBody is String && !looksLikeJson(parsedBody)) null else parsedBody,
            "rawBody" to when {
                rawBody != null -> rawBody
                parsedBody is String && !looksLikeJson(parsedBody) -> parsedBody
                else -> null
            },
            "error" to (throwable?.let {
                linkedMapOf(
                    "message" to (it.message ?: "未知错误"),
                    "details" to it.stackTraceToString()
                )
            } ?: normalizeLogValue(body?.opt("error"))),
            "timestamp" to endTimestamp
        )
    }

    /**
     * Anything other than a map, after normalization, yields an empty map; null header names
     * become empty strings.
     */
    private fun normalizeResponseHeaders(body: JSONObject?): Map<String, Any?> {
        val headersValue = body?.opt("responseHeaders") ?: return emptyMap()
        val normalized = normalizeLogValue(headersValue)
        return (normalized as? Map<*, *>)?.entries
            ?.mapNotNull { (key, value) -> key?.toString().orEmpty() to value }
            ?.toMap()
            ?: emptyMap()
    }

    /**
     * The timestamp is clamped to 0 or more; e.g. a timestamp of 0 on this client's third request
     * gives "api-0-3".
     */
    private fun nextRequestId(timestamp: Long): String {
        requestSequence += 1
        return "api-${timestamp.coerceAtLeast(0L)}-$requestSequence"
    }

    private fun shouldPrintPrettyNetworkLog(): Boolean = ApiConfig.networkPrettyLogEnabled

    /**
     * The query string is stripped first, so the match works for both GET paths with params and
     * bare POST paths.
     */
    private fun isUserInfoUpdatePath(path: String): Boolean {
        return path.substringBefore('?') == "/api/v1/user/info/update"
    }

    /**
     * Prints the header names only, never their values, but prints the request body in full.
     */
    private fun printUserInfoUpdateProbe(
        stage: String,
        method: String,
        path: String,
        headers: Map<String, String>?,
        body: JSONObject?,
        response: JSONObject? = null,
        throwable: Throwable? = null
    ) {
        if (!isUserInfoUpdatePath(path)) {
            return
        }

        platformPrint(
            buildString {
                append("[ApiClient][PROBE][user/info/update] ")
                append("stage=").append(stage)
                append(", method=").append(method)
                append(", path=").append(path)
                // Records whether pretty logging was on, to tell apart requests that the
                // logResponse path skipped.
                append(", prettyEnabled=").append(ApiConfig.networkPrettyLogEnabled)
                append(", headerKeys=")
                    .append(headers?.keys?.joinToString(",").orEmpty().ifBlank { "(empty)" })
                append(", body=")
                    .append(body?.toString().orEmpty().ifBlank { "(empty)" })

                if (response != null) {
                    append(", nativeSuccess=").append(response.optBoolean("success", false))
                    append(", nativeStatusCode=").append(response.optInt("statusCode", 0))
                }

                if (throwable != null) {
                    append(", throwable=").append(throwable.message ?: "未知错误")
                }
            }
        )
    }

    /**
     * Reparses the already encoded query for logging; values are not URL-decoded, and pairs
     * without '=' or with a blank key are skipped, e.g. "?x=1&x=2&y" gives {x: ["1", "2"]}.
     */
    private fun extractQueryParams(path: String): Map<String, Any?>? {
        val queryString = path.substringAfter('?', missingDelimiterValue = "")
        if (queryString.isBlank()) {
            return null
        }

        val params = linkedMapOf<String, Any?>()
        queryString.split("&")
            .filter { it.isNotBlank() }
            .forEach { pair ->
                val key = pair.substringBefore('=', missingDelimiterValue = "").trim()
                if (key.isBlank()) return@forEach
                val value = pair.substringAfter('=', missingDelimiterValue = "")
                addQueryParam(params, key, value)
            }
        return params.ifEmpty { null }
    }

    /**
     * First value is stored as a String, a second turns it into a two-item list, and later ones
     * are appended.
     */
    private fun addQueryParam(params: LinkedHashMap<String, Any?>, key: String, value: String) {
        val existing = params[key]
        when (existing) {
            null -> params[key] = value
            is List<*> -> params[key] = existing + value
            else -> params[key] = listOf(existing, value)
        }
    }

    /**
     * Recursively converts JSON types and maps to plain Kotlin maps and lists for logging, and
     * parses strings that look like JSON objects or arrays.
     */
    private fun normalizeLogValue(value: Any?): Any? {
        return when (value) {
            null -> null
            is JSONObject -> jsonObjectToMap(value)
            is JSONArray -> jsonArrayToList(value)
            is Map<*, *> -> value.entries.associate { (key, entryValue) ->
                key?.toString().orEmpty() to normalizeLogValue(entryValue)
            }
            is List<*> -> value.map { normalizeLogValue(it) }
            is String -> parseMaybeJsonString(value)
            else -> value
        }
    }

    /**
     * Only strings whose trimmed form is wrapped in braces or brackets are parsed; on parse
     * failure or blank input the original untrimmed string is returned.
     */
    private fun parseMaybeJsonString(value: String): Any? {
        val trimmed = value.trim()
        if (trimmed.isEmpty()) {
            return value
        }

        return when {
            trimmed.startsWith("{") && trimmed.endsWith("}") -> {
                runCatching { jsonObjectToMap(JSONObject(trimmed)) }.getOrElse { value }
            }
            trimmed.startsWith("[") && trimmed.endsWith("]") -> {
                runCatching { jsonArrayToList(JSONArray(trimmed)) }.getOrElse { value }
            }
            else -> value
        }
    }

    /**
     * Checks the brackets only, without parsing, so a malformed string such as "{x" fails it but
     * "{oops}" passes.
     */
    private fun looksLikeJson(value: String): Boolean {
        val trimmed = value.trim()
        return trimmed.startsWith("{") && trimmed.endsWith("}") ||
            trimmed.startsWith("[") && trimmed.endsWith("]")
    }

    private fun jsonObjectToMap(value: JSONObject): Map<String, Any?> {
        val result = linkedMapOf<String, Any?>()
        val keys = value.keys()
        while (keys.hasNext()) {
            // Keys are cast to String; normalizeLogValue is applied to each value, so nesting is
            // handled recursively.
            val key = keys.next() as String
            result[key] = normalizeLogValue(value.opt(key))
        }
        return result
    }

    private fun jsonArrayToList(value: JSONArray): List<Any?> {
        val result = mutableListOf<Any?>()
        for (index in 0 until value.length()) {
            result.add(normalizeLogValue(value.opt(index)))
        }
        return result
    }

    /**
     * Probe output is emitted only on Android.
     */
    private fun platformPrint(message: String) {
        if (!isAndroidPlatform()) {
            return
        }
        println(message)
    }

    /**
     * 构建带查询参数的路径
     * 例: buildPathWithParams("/api/articles", mapOf("page" to 1, "pageSize" to 10))
     *  → "/api/articles?page=1&pageSize=10"
     */
    private fun buildPathWithParams(path: String, params: Map<String, Any?>?): String {
        // Pairs whose value is an empty string are dropped before joining.
        if (params.isNullOrEmpty()) return path
        val queryString = flattenQueryParams("", params)
            .filter { it.second.isNotEmpty() }
            .joinToString("&") { "${encodeQueryComponent(it.first)}=${encodeQueryComponent(it.second)}" }
        return "$path?$queryString"
    }

    /**
     * Percent-encodes the UTF-8 bytes of the value, keeping only unreserved ASCII characters; e.g.
     * "a b" gives "a%20b" and "é" gives "%C3%A9".
     */
    private fun encodeQueryComponent(value: String): String {
        val hex = "0123456789ABCDEF"
        return buildString {
            value.encodeToByteArray().forEach { byte ->
                val c = byte.toInt() and 0xFF
                // Bytes of 0x80 and above map to characters outside every kept range, so they are
                // always escaped.
                val ch = c.toChar()
                if (ch in 'A'..'Z' || ch in 'a'..'z' || ch in '0'..'9' || ch == '-' || ch == '.' || ch == '_' || ch == '~') {
                    append(ch)
                } else {
                    // The high nibble then the low nibble index the uppercase hex table, e.g. 0x20
                    // gives "%20".
                    append('%').append(hex[c shr 4]).append(hex[c and 0x0F])
                }
            }
        }
    }

    /**
     * Returns null only when there are no default headers and the caller passed null; otherwise it
     * returns a copy in which caller values override defaults with the same name.
     */
    private fun mergeHeaders(headers: Map<String, String>?): Map<String, String>? {
        if (ApiConfig.defaultHeaders.isEmpty() && headers == null) return null
        val merged = ApiConfig.defaultHeaders.toMutableMap()
        headers?.let { merged.putAll(it) }
        return merged
    }

    // 当前未接入时钟，固定返回 0
    private fun nowTimestampMs(): Long = 0L

    /**
     * 将 kotlin Map<String, String> 转换为 JSONObject
     */
    private fun Map<String, String>?.toJsonObject(): JSONObject? {
        // A null map stays null, so no headers object is sent to the bridge.
        return this?.let { map ->
            val json = JSONObject()
            map.forEach { (key, value) ->
                json.put(key, value)
            }
            json
        }
    }

    /**
     * Holds the request-side data captured before sending; logResponse uses its ID and start
     * timestamp to pair the response with the request.
     */
    private data class RequestLogContext(
        val requestId: String,
        val method: String,
        val requestUrl: String,
        val requestTimestamp: Long,
        val headers: Map<String, String>?,
        val params: Map<String, Any?>?,
        val body: Any?,
    )

}
