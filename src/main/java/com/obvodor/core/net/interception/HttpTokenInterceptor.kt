/*
 * Checks each response for an expired or rejected access token and, if needed, refreshes the token
 * once and resends the request. Requests whose URL contains a listed path skip the check. For the
 * rest, the request is sent first. If a stored access token exists and the body carries code
 * 221002, or the response failed after the stored expiry time, the response is closed and the
 * companion's refreshTokenSync runs. That method holds a lock shared by the whole process and
 * posts the stored refresh token to the token endpoint. It then saves the new access token,
 * refresh token and expiry in mmkv. On success the request is resent with the new Bearer header;
 * on failure a failure handler is told and a synthetic 401 is returned.
 */
package com.obvodor.core.net.interception

import android.util.Log
import com.obvodor.core.net.TokenRefreshFailureHandler
import com.obvodor.ext.util.mmkv
import com.obvodor.util.LogUtil
import java.util.Date
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.json.JSONObject
import rxhttp.toAwaitString
import rxhttp.wrapper.param.RxHttp

/**
 * HTTP 请求拦截器
 * 功能：
 * 1. 检查 Token 有效性
 * 2. Token 失效时自动刷新
 */
class HttpTokenInterceptor : Interceptor {
    /**
     * Companion state is shared by every interceptor instance and by any direct caller of
     * refreshTokenSync.
     */
    companion object {
        // 不需要Token刷新拦截器的接口
        private val EXCLUDED_PATHS = listOf(
            "/api/v1/sms/create",           // 发送验证码
            "/api/v1/assets/recommend/list", // 推荐图片
            "/api/v1/muse/config/get",       // 配置信息获取
            "/api/v1/muse/enums/get",        // 枚举信息获取
            "/api/v1/auth/token"         // token 获取
        )
        
        // Token刷新锁 - 防止并发刷新
        @Volatile
        private var isRefreshing = false
        /**
         * Wall-clock milliseconds of the last successful save; 0 means no refresh has succeeded in
         * this process yet.
         */
        @Volatile
        private var lastRefreshSuccessTime = 0L
        private val refreshLock = Object()
        
        // 同步刷新Token，返回 (是否成功, 新的access_token)
        fun refreshTokenSync(): Pair<Boolean, String> {
            // The whole refresh runs while holding refreshLock, so concurrent callers run one
            // after another; the 3-second check below lets callers queued behind a successful
            // refresh reuse its token.
            synchronized(refreshLock) {
                // 如果正在刷新，等待刷新完成
                while (isRefreshing) {
                    LogUtil.d("TokenInterceptor", "refreshTokenSync: 检测到其他请求正在刷新Token，等待...")
                    try {
                        refreshLock.wait()
                    } catch (e: InterruptedException) {
                        // The interrupt flag is restored so the caller's thread still sees the
                        // interruption, and the refresh is reported as failed.
                        Thread.currentThread().interrupt()
                        return Pair(false, "")
                    }
                }

                // 再次检查是否在等待期间刷新成功（避免重复刷新）
                val timeSinceLastSuccess = System.currentTimeMillis() - lastRefreshSuccessTime
                // Example: a refresh succeeds at T; a caller reaching this point at T+1200 ms gets
                // the stored token without a network call, while one at T+3500 ms runs a new
                // refresh. The > 0 guard prevents reuse before any success.
                if (lastRefreshSuccessTime > 0 && timeSinceLastSuccess < 3000) {
                    val newToken = mmkv.decodeString("BASE_ACCESS_TOKEN", "") ?: ""
                    LogUtil.d("TokenInterceptor", "refreshTokenSync: ${timeSinceLastSuccess}ms前刚刷新成功，复用结果")
                    return Pair(true, newToken)
                }

                // Set inside the lock; the finally block clears it and wakes waiters on every
                // path, including the early failures and exceptions below.
                isRefreshing = true

                return try {
                    val refreshToken = mmkv.decodeString("BASE_REFRESH_TOKEN")
                    if (refreshToken.isNullOrEmpty()) {
                        android.util.Log.e("TokenInterceptor", "refreshTokenSync: refresh_token为空")
                        Pair(false, "")
                    } else {
                        // An empty string means the request failed, because
                        // callRefreshTokenApiInternal turns every exception into "".
                        val newTokenJson = callRefreshTokenApiInternal(refreshToken)
                        if (newTokenJson.isNotEmpty()) {
                            val success = parseAndSaveTokenInternal(newTokenJson)
                            if (success) {
                                lastRefreshSuccessTime = System.currentTimeMillis()
                            }
                            // The token is read back from storage rather than from the JSON, so it
                            // matches what retryWithNewToken will later read.
                            val newToken = if (success) mmkv.decodeString("BASE_ACCESS_TOKEN", "") ?: "" else ""
                            Pair(success, newToken)
                        } else {
                            android.util.Log.e("TokenInterceptor", "refreshTokenSync: 刷新接口返回空")
                            Pair(false, "")
                        }
                    }
                } catch (e: Exception) {
                    android.util.Log.e("TokenInterceptor", "refreshTokenSync: 刷新异常", e)
                    Pair(false, "")
                } finally {
                    isRefreshing = false
                    refreshLock.notifyAll()
                }
            }
        }

        /**
         * runBlocking blocks the calling OkHttp thread until the form POST returns its body as
         * text.
         */
        private fun callRefreshTokenApiInternal(refreshToken: String): String {
            LogUtil.d("TokenInterceptor", "callRefreshTokenApiInternal: 开始刷新Token请求")
            return try {
                runBlocking {
                    RxHttp.postForm("/api/v1/auth/token")
                        .add("grant_type", "refresh_token")
                        .add("refresh_token", refreshToken)
                        .addHeader("Content-Type", "application/x-www-form-urlencoded")
                        .toAwaitString()
                        .await()
                }
            } catch (e: Exception) {
                android.util.Log.e("TokenInterceptor", "callRefreshTokenApiInternal: 请求失败", e)
                ""
            }
        }

        /**
         * 内部静态方法：解析并保存token
         */
        private fun parseAndSaveTokenInternal(tokenJson: String): Boolean {
            // Any parse failure returns false before anything is stored.
            return try {
                val json = org.json.JSONObject(tokenJson)
                
                // 检查是否有access_token字段
                val accessToken = json.optString("access_token", "")
                
                // 检查是否有错误信息 (invalid_grant等)
                if (json.optString("error", "") == "invalid_grant") {
                    android.util.Log.e("TokenInterceptor", "parseAndSaveTokenInternal: invalid_grant错误，refresh_token可能已过期")
                    return false
                }
                
                if (accessToken.isNotEmpty()) {
                    mmkv.encode("BASE_ACCESS_TOKEN", accessToken)

                    // 解析并存储token过期时间：当前时间 + expires_in（秒）
                    val expiresInSec = json.optInt("expires_in", 0)
                    if (expiresInSec > 0) {
                        // Example: expires_in 7200 gives now + 7,200,000 ms; the 1000L keeps the
                        // multiplication in Long. If expires_in is missing or ≤ 0, the previously
                        // stored expiry stays unchanged.
                        val expireTimeMillis = System.currentTimeMillis() + expiresInSec * 1000L
                        mmkv.encode("KEY_TOKEN_EXPIRE_TIME", expireTimeMillis)
                        LogUtil.d("TokenInterceptor", "parseAndSaveTokenInternal: token过期时间=${Date(expireTimeMillis)}（${expiresInSec}秒）")
                    }

                    // 同时保存refresh_token（如果有）
                    val refreshToken = json.optString("refresh_token", "")
                    // The stored refresh token is replaced only when the response includes a new
                    // one; otherwise the old one is kept.
                    if (refreshToken.isNotEmpty()) {
                        mmkv.encode("BASE_REFRESH_TOKEN", refreshToken)
                        LogUtil.d("TokenInterceptor", "parseAndSaveTokenInternal: refresh_token 已更新")
                    }

                    LogUtil.d("TokenInterceptor", "parseAndSaveTokenInternal: token保存成功")
                    true
                } else {
                    android.util.Log.e("TokenInterceptor", "parseAndSaveTokenInternal: 未找到access_token")
                    false
                }
            } catch (e: Exception) {
                android.util.Log.e("TokenInterceptor", "parseAndSaveTokenInternal: 解析异常", e)
                false
            }
        }
        
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        val url = originalRequest.url.toString()

        // 排除指定接口,不进行拦截器处理
        if (isExcludedPath(url)) {
            LogUtil.d("TokenInterceptor", "跳过拦截器：${url}")
            return chain.proceed(originalRequest)
        }

        // 执行请求
        val response = chain.proceed(originalRequest)

        // 检查是否需要刷新Token
        if (shouldRefreshToken(response)) {
            // The first response is closed because it is dropped in favour of the retried or
            // synthetic one.
            response.close()
            return handleTokenRefresh(chain, originalRequest)
        }

        return response
    }


    /**
     * 检查是否在排除列表中
     */
    private fun isExcludedPath(url: String): Boolean {
        // Example: any URL containing "/api/v1/auth/token", with or without a query string, is
        // excluded.
        val isExcluded = EXCLUDED_PATHS.any { excludedPath ->
            url.contains(excludedPath)
        }
        if (isExcluded) {
            LogUtil.d("TokenInterceptor", "接口在排除列表中，跳过拦截：$url")
        }
        return isExcluded
    }

    /**
     * 判断是否需要刷新Token
     * 1. 检查 response body 中的错误码 221002
     * 2. 检查本地 token 是否已过期
     */
    private fun shouldRefreshToken(response: Response): Boolean {

        // With no stored access token, a refresh is never attempted, so failed requests without a
        // token come back unchanged.
        val currentToken = mmkv.decodeString("BASE_ACCESS_TOKEN")
        // 没有 Token，无需刷新
        if (currentToken.isNullOrEmpty()) {
            return false
        }

        // 检查响应体中是否包含 Token 失效错误码 221002
        if (isTokenInvalidResponse(response)) {
            LogUtil.d("TokenInterceptor", "接口返回鉴权失败(221002)，需要刷新Token")
            return true
        }

        // 检查本地 Token 是否已过期
        if (!response.isSuccessful && isTokenExpired()) {
            // Reached only when the response failed. Once the stored expiry has passed, the
            // request is refreshed and sent again.
            LogUtil.d("TokenInterceptor", "Token已过期，需要刷新")
            return true
        }

        return false
    }


    /**
     * 检查本地 Token 是否已过期
     */
    private fun isTokenExpired(): Boolean {
        val expireTime = mmkv.decodeLong("KEY_TOKEN_EXPIRE_TIME", 0L)
        if (expireTime <= 0) {
            return false // 没有设置过期时间，不认为已过期
        }
        val currentTime = System.currentTimeMillis()
        return currentTime >= expireTime
    }
    /**
     * 检查响应体中是否包含 Token 失效错误码(221002)
     */
    private fun isTokenInvalidResponse(response: Response): Boolean {
        return try {
            // peekBody copies up to 1 MiB without consuming the body, so the caller can still read
            // it. A longer body is cut off, fails to parse, and counts as not invalid.
            val responseBody = response.peekBody(1024 * 1024)
            val responseString = responseBody.string()
            // Bodies that are not a JSON object are skipped without an attempt to parse them.
            if (!responseString.trim().startsWith("{")) {
                return false
            }

            val jsonObject = JSONObject(responseString)
            
            // 检查 code 字段是否为 221002
            val code = jsonObject.optString("code", "")
            // optString turns a number into text and optInt parses numeric text, so either check
            // matches 221002 whether it is sent as a number or as a string.
            val codeInt = jsonObject.optInt("code", 0)
            // 支持字符串和整数两种格式
            if (code == "221002" || codeInt == 221002) {
                return true
            }
            
            false
        } catch (e: Exception) {
            // 解析失败，可能不是 JSON 格式或没有错误码
            false
        }
    }

    /**
     * 处理Token刷新
     */
    private fun handleTokenRefresh(chain: Interceptor.Chain, originalRequest: okhttp3.Request): Response {
        val originalUrl = originalRequest.url.toString()
        LogUtil.d("TokenInterceptor", "开始处理Token刷新，请求URL: $originalUrl")
        
        // 使用同步刷新方法
        val (success) = refreshTokenSync()
        if (!success) {
            // 刷新失败，通知外部并返回 401
            TokenRefreshFailureHandler.notifyTokenRefreshFailed()
            // A synthetic 401 with an empty body (OkHttp rejects an interceptor response without
            // one), so callers receive a normal response rather than an exception.
            return createUnauthorizedResponse(originalRequest)
        }
        return retryWithNewToken(chain, originalRequest)
    }



    /**
     * 使用新Token重试请求
     */
    private fun retryWithNewToken(chain: Interceptor.Chain, originalRequest: okhttp3.Request): Response {
        // The retried response is returned as it comes back, even if it again carries 221002, so
        // each intercept call refreshes at most once. With no stored token, the original request
        // is resent unchanged.
        val newToken = mmkv.decodeString("BASE_ACCESS_TOKEN", "")
        if (!newToken.isNullOrEmpty()) {
            // Removing the header before adding it leaves exactly one Authorization header,
            // whatever the original request carried.
            val updatedRequest = originalRequest.newBuilder()
                .removeHeader("Authorization")
                .addHeader("Authorization", "Bearer $newToken")
                .build()
            
            return chain.proceed(updatedRequest)
        } else {
            android.util.Log.e("TokenInterceptor", "retryWithNewToken: 新 token 为空，无法重试")
            return chain.proceed(originalRequest)
        }
    }

    /**
     * 创建未授权响应
     */
    private fun createUnauthorizedResponse(request: okhttp3.Request): Response {

        // The original request is attached so callers can match the 401 to what they sent.
        return okhttp3.Response.Builder()
            .request(request)
            .protocol(okhttp3.Protocol.HTTP_1_1)
            .code(401)
            .message("Unauthorized: Token refresh failed")
            .body(ByteArray(0).toResponseBody(null))
            .build()
    }
}
