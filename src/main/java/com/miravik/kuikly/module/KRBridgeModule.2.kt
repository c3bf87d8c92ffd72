package com.miravik.kuikly.module

import android.content.Intent
import com.miravik.data.entity.UserInfoResponse
import com.miravik.data.repository.request.UserRepository
import com.miravik.kuikly.result.KuiklyPageContract
import com.miravik.utils.LoginEventSenderHolder
import com.miravik.utils.LoginRequiredPages
import com.miravik.utils.LoginUtils
import com.obvodor.core.data.model.entity.TokenResponse
import com.obvodor.ext.util.finishActivityByPageName
import com.obvodor.ext.util.mmkv
import com.obvodor.ext.util.toastSuccess
import com.obvodor.util.LogUtil
import com.google.gson.Gson
import com.tencent.kuikly.core.render.android.export.KuiklyRenderBaseModule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Kuikly render module that bridges login state and user info between Kuikly pages and the native
 * side; callbacks get maps built by actionSuccess, actionFailed or actionNeedLogin.
 */
class KRBridgeModule : KuiklyRenderBaseModule() {
    companion object {
        private const val TAG = "KuiklyBridge"
    }

    /**
     * 将登录结果写入本地并拉取用户信息，然后回调 Kuikly。
     *
     * params 为 JSON 字符串，约定字段：
     * - accessToken: 必填
     * - refreshToken: 可选
     * - expiresIn: 可选（秒）
     *
     * 调用成功后会：
     * - 保存 accessToken / refreshToken / TokenResponse（包含 expires_in）
     * - 计算并保存过期时间戳
     * - 获取用户信息并写入缓存
     */
    private fun handleNotifyLoginSuccess(
        params: String?,
        callback: ((Map<String, Any?>) -> Unit)?
    ) {
        if (params.isNullOrBlank()) {
            callback?.invoke(actionFailed("notifyLoginSuccess 参数为空", "INVALID_PARAMS"))
            return
        }
        // JSONObject throws on malformed text; runCatching turns that into null so the caller gets
        // INVALID_PARAMS instead of a crash.
        val json = runCatching { JSONObject(params) }.getOrNull()
        if (json == null) {
            callback?.invoke(actionFailed("notifyLoginSuccess 参数解析失败", "INVALID_PARAMS"))
            return
        }
        val accessToken = json.optString("accessToken")
        val refreshToken = json.optString("refreshToken")
        // optInt yields 0 when the field is missing or not numeric, which selects the two-hour
        // default below.
        val expiresIn = json.optInt("expiresIn", 0) // 秒，0 表示使用默认值
        // optString returns an empty string for a missing key, so this also catches an absent
        // accessToken.
        if (accessToken.isEmpty()) {
            callback?.invoke(actionFailed("accessToken 为空", "INVALID_PARAMS"))
            return
        }
        // 存本地：登录 token + 过期时间
        LoginUtils.setAccessToken(accessToken)
        // A missing refreshToken is stored as an empty string, not skipped.
        mmkv.encode("BASE_REFRESH_TOKEN", refreshToken)

        // 保存 TokenResponse（包含 expires_in）
        val tokenResp = TokenResponse(accessToken, expiresIn, refreshToken, "Bearer")
        mmkv.encode("BASE_TOKEN_RESPONSE", Gson().toJson(tokenResp))

        // 计算并保存过期时间戳
        val expireTime = System.currentTimeMillis() + (if (expiresIn > 0) expiresIn * 1000L else 2 * 60 * 60 * 1000L)
        // With expiresIn 3600 the expiry is now plus 3,600,000 ms; with 0 or a negative value it
        // is now plus 7,200,000 ms (two hours).
        mmkv.encode("KEY_TOKEN_EXPIRE_TIME", expireTime)
        LogUtil.i(TAG, "notifyLoginSuccess: token 已保存, expiresIn=$expiresIn")

        // 拉取用户信息并写入本地
        // 在后台线程中执行网络请求
        CoroutineScope(Dispatchers.IO).launch {
            // A failed user-info fetch does not fail the login; the token is already saved and the
            // callback still runs.
            val userInfo = try {
                val resp = UserRepository.getUserInfo().await()
                val data = resp.data
                if (resp.success() && data != null) {
                    persistUserInfoCache(data)
                    LogUtil.i(TAG, "notifyLoginSuccess: 获取用户信息成功, userId=${data.user_id}")
                    LoginUserInfo(
                        userId = data.user_id,
                        nickName = data.nick_name,
                        avatarUrl = data.avatar
                    )
                } else {
                    LogUtil.w(TAG, "notifyLoginSuccess: 获取用户信息接口返回失败: code=${resp.code}, message=${resp.message}")
                    null
                }
            } catch (e: Exception) {
                LogUtil.e(TAG, "notifyLoginSuccess: 获取用户信息异常: ${e.message}", e)
                null
            }
            // 回到主线程调用回调
            withContext(Dispatchers.Main) {
                // When the fetch failed, userId and nickname fall back to empty strings and avatar
                // to null.
                notifyLoginOnMain(
                    userId = userInfo?.userId ?: "",
                    nickname = userInfo?.nickName ?: "",
                    accessToken = accessToken,
                    avatar = userInfo?.avatarUrl,
                    callback = callback
                )
            }
        }
    }

    /**
     * Defaults let a partial result be built; only used to carry fetched fields to the main
     * thread.
     */
    private data class LoginUserInfo(
        val userId: String = "",
        val nickName: String = "",
        val avatarUrl: String? = null
    )

    /**
     * 完成 Kuikly 登录通知后的客户端收尾流程。
     */
    internal fun completeLoginFlow(
        userId: String,
        nickname: String,
        accessToken: String,
        avatar: String? = null
    ) {
        // 显示登录成功提示
        toastSuccess("登录成功")

        // 读取登录事件发送器（结果未使用）
        LoginEventSenderHolder.sender
        LoginEventSenderHolder.sender

        // 关闭登录相关页面
        finishActivityByPageName(pageName = "phone_code_login")
        /**
         * Both login pages are closed because the flow may pass through either one.
         */
        finishActivityByPageName(pageName = "phone_login")

        // 执行待跳转的页面
        LoginRequiredPages.executePending()

        // 关闭 Kuikly 页面
        closePage()
    }

    /**
     * 获取用户信息
     */
    private fun getUserInfo(callback: ((Map<String, Any?>) -> Unit)?) {
        // 检查是否已登录
        if (!LoginUtils.isLoggedIn()) {
            callback?.invoke(actionNeedLogin("当前未登录"))
            return
        }
        // 在后台线程中执行网络请求
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // 从远程获取用户信息
                val resp = UserRepository.getUserInfo().await()
                val data = resp.data
                val result = if (resp.success() && data != null) {
                    persistUserInfoCache(data)
                    actionSuccess(
                        resp.message ?: "获取用户信息成功",
                        userInfoPayload(data)
                    )
                } else {
                    // 接口返回失败：非 401 且仍处于登录状态时，优先回退到本地缓存的用户信息
                    if (resp.code != "401" && LoginUtils.isLoggedIn()) {
                        // Only a non-401 failure while still logged in may use the cache; with no
                        // usable cache the server code is passed on, or REQUEST_FAILED.
                        cachedUserInfoSuccessPayload("获取用户信息成功（缓存）")
                            ?: actionFailed(
                                resp.message ?: "获取用户信息失败",
                                resp.code ?: "REQUEST_FAILED"
                            )
                    } else {
                        // A 401 or a lost login state asks Kuikly to log in again.
                        actionNeedLogin(resp.message ?: "当前未登录")
                    }
                }
                // 回到主线程调用回调
                withContext(Dispatchers.Main) {
                    callback?.invoke(result)
                }
            } catch (e: Exception) {
                LogUtil.e(TAG, "getUserInfo error: ${e.message}", e)
                val fail = when {
                    // Login state is re-read here because the request may have cleared it while
                    // failing.
                    !LoginUtils.isLoggedIn() -> actionNeedLogin("当前未登录")
                    else -> cachedUserInfoSuccessPayload("获取用户信息成功（缓存）")
                        ?: actionFailed("获取用户信息失败: ${e.message}", "NATIVE_ERROR")
                }
                withContext(Dispatchers.Main) {
                    callback?.invoke(fail)
                }
            }
        }
    }

    private fun buildLocalUserInfoPayload(): Map<String, Any?> {
        if (!LoginUtils.isLoggedIn()) {
            return actionNeedLogin("当前未登录")
        }
        // Any exception while reading the cached info yields a NATIVE_ERROR payload.
        return runCatching {
            val userInfo = LoginUtils.getUserInfoResponse()
            if (hasUsableUserInfo(userInfo)) {
                LogUtil.d(TAG, "getLocalUserInfo success from LoginUtils")
                actionSuccess("获取本地用户信息成功", userInfoPayload(userInfo))
            } else {
                actionFailed("获取用户信息失败", "EMPTY_USER_INFO")
            }
        }.getOrDefault(actionFailed("读取用户信息异常", "NATIVE_ERROR"))
    }

    /**
     * 获取本地存储的用户信息（不走网络）
     */
    private fun getLocalUserInfo(callback: ((Map<String, Any?>) -> Unit)?) {
        dispatchCallback(callback, buildLocalUserInfoPayload())
    }

    private fun getLocalUserInfoSync(): String {
        val result = buildLocalUserInfoPayload()
        return try {
            // Serialization failure returns "{}" so the synchronous caller always gets a JSON
            // string.
            Gson().toJson(result)
        } catch (e: Exception) {
            "{}"
        }
    }

    private fun persistUserInfoCache(userInfo: UserInfoResponse) {
        try {
            mmkv.encode("BASE_USER_INFO", Gson().toJson(userInfo))
            // An empty user_id is reported as null to the listener.
            LoginUtils.onUserIdChanged?.invoke(userInfo.user_id.takeIf { it.isNotEmpty() })
        } catch (t: Throwable) {
            LogUtil.e(TAG, "persistUserInfoCache error: ${t.message}", t)
        }
    }

    private fun cachedUserInfoSuccessPayload(msg: String): Map<String, Any?>? {
        // Returns null so callers can fall back to their own failure payload.
        if (!LoginUtils.isLoggedIn()) return null
        val info = LoginUtils.getUserInfoResponse()
        if (!hasUsableUserInfo(info)) return null
        LogUtil.d(TAG, "getUserInfo fallback to cache")
        return actionSuccess(msg, userInfoPayload(info))
    }

    /**
     * Info counts as usable if any one of these fields is non-blank.
     */
    private fun hasUsableUserInfo(userInfo: UserInfoResponse): Boolean {
        return listOf(
            userInfo.user_id,
            userInfo.nick_name,
            userInfo.avatar,
            userInfo.original_avatar,
            userInfo.background,
            userInfo.profile
        ).any { !it.isBlank() }
    }

    /**
     * The same id goes under four keys so both snake_case and camelCase readers find it.
     */
    private fun userInfoPayload(info: UserInfoResponse): Map<String, Any?> = mapOf(
        "user_id" to info.user_id,
        "userId" to info.user_id,
        "account_id" to info.user_id,
        "accountId" to info.user_id,
        "nick_name" to info.nick_name,
        "avatar" to info.avatar,
        "original_avatar" to info.original_avatar,
        "background" to info.background,
        "profile" to info.profile,
        "user_type" to info.user_type
    )

    // ==================== 登录服务 ====================
    /**
     * 登录
     */
    private fun login(callback: ((Map<String, Any?>) -> Unit)?) {
        if (LoginUtils.isLoggedIn()) {
            callback?.invoke(actionSuccess("用户已登录"))
            return
        }
        val context = this.context ?: run {
            callback?.invoke(actionFailed("Context 为空", "NO_CONTEXT"))
            return
        }
        try {
            context.startActivity(
                KuiklyPageContract.createRenderIntent(
                    context = context,
                    pageName = "phone_login"
                ).apply {
                    // Needed because the module context may not be an Activity, and starting an
                    // activity from a non-Activity context requires a new task.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            )
            // The page was only opened, so the result is needLogin rather than success.
            callback?.invoke(actionNeedLogin("已打开登录页面"))
        } catch (e: Exception) {
            LogUtil.e(TAG, "login error: ${e.message}", e)
            callback?.invoke(actionFailed("打开登录页面失败: ${e.message}", "NATIVE_ERROR"))
        }
    }

}
