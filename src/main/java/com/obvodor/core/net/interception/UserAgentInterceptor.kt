/*
 * Adds an app identifier (app version, package name, Android release and device model) to each
 * request's User-Agent. The identifier is built once and reused. It is appended to any existing
 * value, and requests that already contain the MiravikApp marker are sent unchanged.
 */
package com.obvodor.core.net.interception

import android.content.Context
import android.os.Build
import okhttp3.Interceptor
import okhttp3.Response

/**
 * User-Agent 拦截器
 * 自动添加 User-Agent header，标识原生 Android 客户端身份
 * 
 * 功能：
 * - 生成包含应用信息、设备信息和版本信息的 User-Agent
 * - 支持应用版本、设备型号、Android 版本等信息
 */
class UserAgentInterceptor(private val context: Context) : Interceptor {
    
    /**
     * Built on the first request that needs it, then reused for the life of this interceptor.
     */
    private val userAgent: String by lazy { buildUserAgent() }
    
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        
        // 检查是否已经有 User-Agent
        val existingUA = originalRequest.header("User-Agent") ?: ""
        
        // 如果已经包含我们的标识，不重复添加
        if (existingUA.contains("MiravikApp")) {
            // The MiravikApp marker means this value was already added, so it is never appended
            // twice.
            return chain.proceed(originalRequest)
        }
        
        // 组合 User-Agent
        val newUA = if (existingUA.isNotEmpty()) {
            "$existingUA $userAgent"
        } else {
            // Example: an existing "Foo/1" becomes "Foo/1 MiravikApp/…"; an empty header gets only
            // the identifier.
            userAgent
        }
        
        // 添加 User-Agent header
        val newRequest = originalRequest.newBuilder()
            .header("User-Agent", newUA)
            .build()
        
        return chain.proceed(newRequest)
    }
    
    private fun buildUserAgent(): String {
        val appVersion = getAppVersion()
        val packageName = context.packageName
        val androidVersion = Build.VERSION.RELEASE ?: "unknown"
        val deviceModel = Build.MODEL ?: "unknown"
        
        // 格式：MiravikApp/1.0.0 (com.obvodor; Android; Android 14; Pixel 8) Native/OkHttp
        return buildString {
            append("MiravikApp/")
            append(appVersion)
            append(" (")
            append(packageName)
            append("; Android; Android ")
            append(androidVersion)
            append("; ")
            append(deviceModel)
            append(") Native/OkHttp")
        }
    }
    
    private fun getAppVersion(): String {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // A null versionName or a failed package lookup both fall back to "1.0.0".
            packageInfo.versionName ?: "1.0.0"
        } catch (e: Exception) {
            "1.0.0"
        }
    }
}
