package com.obvodor.core.data.model.entity

import com.google.gson.annotations.SerializedName

/**
 * 登录凭证，按 OAuth 字段名存入 BASE_TOKEN_RESPONSE（与 HttpTokenInterceptor 读取的字段一致）
 */
data class TokenResponse(
    @SerializedName("access_token")
    val accessToken: String,
    @SerializedName("expires_in")
    val expiresIn: Int,
    @SerializedName("refresh_token")
    val refreshToken: String,
    @SerializedName("token_type")
    val tokenType: String
)
