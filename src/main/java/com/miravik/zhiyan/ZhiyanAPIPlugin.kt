/*
 * Turns finished HTTP calls into monitoring reports for the core. The plugin registers under the
 * name "api". onInit must run first, because reportAPIResponse drops everything while the core is
 * unset and also skips URLs that match an ignore substring. createRequestRecord and onResponse
 * work as a pair: the record stores the start time, and onResponse works out the duration and
 * passes it on to reportAPIResponse. A slow call produces two reports: the API report tagged slow,
 * and a separate performance report.
 */
package com.miravik.zhiyan

class ZhiyanAPIPlugin(
    private val options: ZhiyanAPIPluginOptions = ZhiyanAPIPluginOptions()
) : ZhiyanPlugin {
    override val name = "api"
    override val version = "0.1.0"

    /**
     * Null until onInit; reports made before then are silently discarded.
     */
    private var core: ZhiyanCore? = null

    override fun onInit(core: ZhiyanCore) {
        this.core = core
    }

    /**
     * API 响应上报
     */
    fun reportAPIResponse(
        url: String,
        method: String,
        statusCode: Int,
        duration: Int,
        bizCode: Int? = null,
        errorMessage: String? = null,
        requestBody: String? = null,
        responseBody: String? = null,
        pagePath: String? = null,
        requestSize: Int? = null,
        responseSize: Int? = null
    ) {
        val core = this.core ?: return
        if (shouldIgnore(url)) return

        // 判断是否业务成功
        val success = options.isSuccess?.invoke(statusCode, bizCode)
            ?: (statusCode in 200..299)

        // 判断是否慢请求
        val isSlow = duration > options.slowThreshold

        // API 上报
        val data = mutableMapOf<String, Any>(
            "url" to url,
            "method" to method,
            "statusCode" to statusCode,
            "duration" to duration,
            "success" to success
        )
        // The map holds non-null values, so each optional field is added only when it was
        // supplied.
        bizCode?.let { data["bizCode"] = it }
        errorMessage?.let { data["errorMessage"] = it }
        requestBody?.let { data["requestBody"] = it }
        responseBody?.let { data["responseBody"] = it }
        requestSize?.let { data["requestSize"] = it }
        responseSize?.let { data["responseSize"] = it }

        // 慢请求标记，无标记时不传 tags
        val tags = mutableMapOf<String, String>()
        // The comparison is strict: with the default threshold of 3000, a 3000 ms call is not
        // slow, but a 3001 ms call is.
        if (isSlow) tags["slow"] = "true"

        // Without a custom rule, status 404 gives success false and the name "api_error". The
        // pagePath argument is sent as traceId, and the tags are omitted when the call is not
        // slow.
        core.report(ZhiyanReportData(
            type = ZhiyanReportType.API,
            name = if (success) "api_success" else "api_error",
            timestamp = System.currentTimeMillis(),
            traceId = pagePath,
            data = data,
            tags = tags.ifEmpty { null }
        ))

        // 慢请求额外上报
        if (isSlow) {
            // This follow-up report carries no traceId or tags, only the duration metric together
            // with its url and method.
            core.report(ZhiyanReportData(
                type = ZhiyanReportType.PERFORMANCE,
                name = "slow_api",
                timestamp = System.currentTimeMillis(),
                data = mutableMapOf("metric" to "api_duration", "value" to duration, "unit" to "ms", "url" to url, "method" to method)
            ))
        }
    }

    /**
     * 便捷方法：创建请求记录，返回 ZhiyanAPIRequestRecord 用于后续 onResponse
     */
    fun createRequestRecord(url: String, method: String, requestBody: String?): ZhiyanAPIRequestRecord {
        // The method is uppercased, so "get" is recorded as "GET"; startTime is wall-clock
        // milliseconds, used later by onResponse.
        return ZhiyanAPIRequestRecord(
            url = url,
            method = method.uppercase(),
            startTime = System.currentTimeMillis(),
            requestBody = requestBody
        )
    }

    /**
     * 便捷方法：从请求记录回调中自动计算 duration 并上报
     */
    fun onResponse(
        record: ZhiyanAPIRequestRecord,
        statusCode: Int,
        bizCode: Int? = null,
        errorMessage: String? = null,
        responseBody: String? = null,
        pagePath: String? = null
    ) {
        // The duration is wall-clock elapsed time. Request and response sizes are never forwarded
        // on this path, so those fields stay absent.
        val duration = (System.currentTimeMillis() - record.startTime).toInt()
        reportAPIResponse(
            url = record.url,
            method = record.method,
            statusCode = statusCode,
            duration = duration,
            bizCode = bizCode,
            errorMessage = errorMessage,
            requestBody = record.requestBody,
            responseBody = responseBody,
            pagePath = pagePath
        )
    }

    private fun shouldIgnore(url: String): Boolean {
        // This is a substring test: an ignore entry "/health" also skips "/api/health/check".
        if (options.ignoreUrls.isEmpty()) return false
        return options.ignoreUrls.any { url.contains(it) }
    }
}
