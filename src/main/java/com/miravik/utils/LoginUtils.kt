/*
 * Keeps login state in mmkv storage, and a non-empty access token is what counts as logged in.
 * Logout overwrites each stored key with an empty string instead of removing it, notifies the
 * onUserIdChanged listener with null and clears the send-code limits. getUserInfoResponse turns
 * the stored user JSON back into an object and falls back to an empty UserInfoResponse instead of
 * failing.
 */
package com.miravik.utils

import com.miravik.data.entity.UserInfoResponse
import com.obvodor.ext.util.mmkv
import com.obvodor.util.LogUtil
import com.google.gson.Gson

object LoginUtils {
    @Volatile
    var onUserIdChanged: ((String?) -> Unit)? = null
    /**
     * 判断用户是否已登录
     */
    fun isLoggedIn(): Boolean {
        // isNullOrEmpty makes the empty string that logout writes count as logged out.
        return !mmkv.decodeString("BASE_ACCESS_TOKEN").isNullOrEmpty()
    }

    /**
     * 设置 Access Token
     */
    fun setAccessToken(accessToken: String) {
        mmkv.encode("BASE_ACCESS_TOKEN", accessToken)
    }

    /**
     * 获取 Access Token
     */
    fun getAccessToken(): String? {
        return mmkv.decodeString("BASE_ACCESS_TOKEN")
    }

    /**
     * 退出登录，清除全部登录信息（token、userInfo 等）
     */
    fun logout() {
        setAccessToken("")
        mmkv.encode("BASE_REFRESH_TOKEN", "")
        mmkv.encode("BASE_TOKEN_RESPONSE", "")
        mmkv.encode("BASE_USER_INFO", "")
        // Runs after the keys are blanked, so a listener that reads storage sees the logged-out
        // state.
        onUserIdChanged?.invoke(null)
        // 清除发送验证码限流记录（分标签 + 全局）
        SendCodeLimiter.clearAll()
    }

    fun getUserInfoResponse(): UserInfoResponse {
        return try {
            val json = mmkv.decodeString("BASE_USER_INFO")
            if (json.isNullOrEmpty()) {
                LogUtil.d("TokenUtils", "userInfoResponse 为空")
                return UserInfoResponse()
            }

            val userInfo = Gson().fromJson(json, UserInfoResponse::class.java)
            // Gson's fromJson can return null, for example for the JSON literal null, so a default
            // object is substituted.
            userInfo ?: UserInfoResponse()
        } catch (e: Exception) {
            e.printStackTrace()
            LogUtil.d("TokenUtils", "提取 UserInfoResponse 失败: ${e.message}")
            UserInfoResponse() // 不抛异常
        }
    }


}
