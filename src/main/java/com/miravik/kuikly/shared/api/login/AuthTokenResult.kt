/*
 * Result of obtaining an auth token: tokens with expiry and optional user and raw JSON on success,
 * or a message, code and description on failure.
 */
package com.miravik.kuikly.shared.api.login

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

/**
 * 认证 token 的结果
 */
sealed class AuthTokenResult {
    data class Success(
        val accessToken: String,
        val refreshToken: String,
        val expiresIn: Int,
        val userInfo: JSONObject?,
        val rawData: JSONObject?
    ) : AuthTokenResult()

    data class Failure(
        val message: String,
        val errorCode: Int?,
        val errorDescription: String
    ) : AuthTokenResult()
}
