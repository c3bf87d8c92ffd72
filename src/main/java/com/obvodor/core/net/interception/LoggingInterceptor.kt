/*
 * An OkHttp interceptor that times each call and logs one line per completed response.
 */
package com.obvodor.core.net.interception

import com.obvodor.util.LogUtil
import okhttp3.Interceptor
import okhttp3.Response

/**
 * 网络日志拦截器：每个请求的方法、地址、状态码与耗时写入 LogUtil 网络日志
 */
class LoggingInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val start = System.nanoTime()
        // If proceed throws, nothing is logged and the exception propagates to the caller.
        val response = chain.proceed(request)
        // Monotonic nanoseconds become whole milliseconds by truncation, so a 1.9 ms call logs
        // 1ms.
        val tookMs = (System.nanoTime() - start) / 1_000_000
        LogUtil.logNetwork("${request.method} ${request.url} -> ${response.code} (${tookMs}ms)")
        return response
    }
}
