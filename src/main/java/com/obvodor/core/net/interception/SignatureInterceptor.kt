/*
 * Signs each outgoing request with X-Sign and X-Timestamp headers. The text to sign is the encoded
 * path and query, then a body string chosen by content type, then a timestamp from
 * TimeSyncManager; SignatureUtils hashes it with the configured salt. After the call, the
 * response's Date header is passed to TimeSyncManager, so later requests use the updated server
 * time. IOExceptions are rethrown; any other exception sends the unsigned original request
 * instead.
 */
package com.obvodor.core.net.interception

import android.content.Context
import android.util.Log
import com.obvodor.core.net.NetConfig
import com.obvodor.core.net.SignatureConfig
import com.obvodor.core.net.SignatureUtils
import com.obvodor.core.net.TimeSyncManager
import java.io.IOException
import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okio.Buffer

/**
 * 签名拦截器
 * 
 * 功能：
 * - 生成 X-Sign 和 X-Timestamp
 * - 使用服务器时间生成签名
 * - 签名生成与服务器时间同步
 * 
 * 签名生成规则：
 * 1. 拼接字符串: URL路径 + 请求体参数 + 服务器时间戳
 * 2. 结合盐值生成签名
 * 
 * 时间戳策略：
 * - 使用服务器返回的 Date 响应头同步时间
 * - 确保签名时间与服务器验证时间一致
 * 
 */
class SignatureInterceptor(private val context: Context) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        
        // The try also covers chain.proceed, so a non-IOException thrown further down the chain
        // reaches the fallback below as well.
        try {
            // 获取时间同步管理器的服务器时间戳（从Date响应头解析）
            val timeSyncManager = TimeSyncManager.getInstance(context)
            val timestamp = timeSyncManager.getServerTimestamp()
            
            val url = originalRequest.url
            // Example: /api/v1/x?a=1&b=2 gives "/api/v1/x?a=1&b=2"; without a query only the path
            // is used. Encoded forms keep percent escapes exactly as sent.
            val urlPath = url.encodedPath + (url.encodedQuery?.let { "?$it" } ?: "")
            
            val bodyParams = getRequestBodyString(originalRequest.body)
            
            // 拼接签名字符串: URL + 请求体参数 + 服务器时间戳
            val signFormat = "${urlPath}${bodyParams}${timestamp}"
            val xSign = SignatureUtils.generateSignature(signFormat, SignatureConfig.getSalt())
            
            // 添加签名请求头
            val newRequest = originalRequest.newBuilder()
                .header("X-Sign", xSign)
                .header("X-Timestamp", timestamp.toString())
                .build()
            
            // 调试日志（只在debug模式打印）
            if (NetConfig.isDebugLoggingEnabled()) {
                android.util.Log.d("SignatureInterceptor", "签名消息: $signFormat")
                android.util.Log.d("SignatureInterceptor", "签名结果: $xSign")
                android.util.Log.d("SignatureInterceptor", "时间戳: $timestamp")
            }

            val response = chain.proceed(newRequest)
            
            // 从响应头获取服务器Date并更新时间差（用于后续同步）
            try {
                val serverDate = response.header("Date")
                serverDate?.let {
                    TimeSyncManager.getInstance(context).syncServerTime(it)
                }
            } catch (e: Exception) {
                android.util.Log.w("SignatureInterceptor", "更新服务器时间差失败: ${e.message}")
            }
            
            return response
            
        } catch (e: Exception) {
            android.util.Log.e("SignatureInterceptor", "请求异常: ${e.message}", e)
            // 网络异常重新抛出，让上层处理
            if (e is IOException) {
                // Connectivity and other I/O errors are rethrown so callers see them. Other errors send the
                // unsigned request instead.
                throw e
            }
            // 其他异常让请求正常执行
            return chain.proceed(originalRequest)
        }
    }

    /**
     * 获取请求体字符串
     * 支持表单请求和JSON请求
     */
    private fun getRequestBodyString(requestBody: RequestBody?): String {
        // A request without a body, such as a GET, contributes nothing to the signed string.
        if (requestBody == null) {
            return ""
        }

        return try {
            val buffer = Buffer()
            // The body's bytes are written into a local buffer; which form of them enters the
            // signed string depends on the content type.
            requestBody.writeTo(buffer)
            
            // 尝试解析JSON格式
            val contentType = requestBody.contentType()
            // Only the subtype is compared, so "application/json; charset=utf-8" counts as JSON,
            // but a subtype such as "problem+json" does not.
            val isJsonContent = contentType?.subtype == "json"
            
            if (isJsonContent) {
                buffer.readUtf8()
            } else {
                val isFormRequest = contentType?.subtype == "x-www-form-urlencoded"
                
                if (isFormRequest) {
                    // x-www-form-urlencoded 直接返回原始字符串
                    buffer.readUtf8()
                } else if (requestBody is FormBody) {
                    // 其他 FormBody - 提取参数并序列化
                    val params = mutableMapOf<String, String>()
                    // Encoded names and values are collected; if a name repeats, the later value
                    // overwrites the earlier one.
                    for (i in 0 until requestBody.size) {
                        params[requestBody.encodedName(i)] = requestBody.encodedValue(i)
                    }
                    SignatureUtils.serializeFormParams(params)
                } else {
                    ""
                }
            }
        } catch (e: Exception) {
            android.util.Log.w("SignatureInterceptor", "读取请求体失败: ${e.message}")
            ""
        }
    }
}
