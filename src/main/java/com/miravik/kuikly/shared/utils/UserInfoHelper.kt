/*
 * Reads user info through a bridge module, either asynchronously or from the local synchronous
 * copy, and turns the raw result into an AssetUserInfoUiModel, a trimmed user id, an account id or
 * a CollectUserIdentity. Every path passes the raw result through parseBridgeJson and
 * parseBridgeDataObject, then reads each field under several alternative key names. Failures are
 * logged and replaced by a caller-supplied fallback, while the suspend paths rethrow cancellation.
 * ensureLoggedIn checks for any login identity before calling login, and handleActionFailure turns
 * the action status into a Boolean and an optional toast. The object holds no state of its own.
 */
package com.miravik.kuikly.shared.utils

import com.miravik.kuikly.shared.base.BridgeModule
import com.miravik.kuikly.shared.model.AssetUserInfoUiModel
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import kotlin.coroutines.cancellation.CancellationException

/**
 * 用户信息通用工具：
 * - 异步获取用户信息（getUserInfo）
 * - 同步获取本地用户信息（getLocalUserInfoSync）
 */
object UserInfoHelper {

    /**
     * 异步获取用户信息并映射到 [AssetUserInfoUiModel]
     * @param module bridge 模块
     * @param fallback 解析失败时返回的回退模型
     */
    suspend fun getUserInfo(
        module: BridgeModule,
        fallback: AssetUserInfoUiModel
    ): AssetUserInfoUiModel {
        // runCatching catches every Throwable; CancellationException is rethrown so a cancelled call
        // stays cancelled.
        return runCatching {
            // A result without a data object does not throw; parseUserInfoResult logs it and
            // returns the fallback, so the catch block only sees real exceptions.
            val result = module.getUserInfo()
            parseUserInfoResult(result, fallback, scene = "getUserInfo")
        }.getOrElse { throwable ->
            if (throwable is CancellationException) throw throwable
            // The fallback is returned unchanged, so the caller cannot tell a failed call from one
            // that returned no usable fields.
            println("[UserInfoHelper] getUserInfo exception: ${throwable.message}")
            fallback
        }
    }

    /**
     * 异步获取本地用户信息并映射到 [AssetUserInfoUiModel]
     * @param module bridge 模块
     * @param fallback 解析失败时返回的回退模型
     */
    suspend fun getLocalUserInfo(
        module: BridgeModule,
        fallback: AssetUserInfoUiModel
    ): AssetUserInfoUiModel {
        return runCatching {
            // Same flow as getUserInfo against the local source; the scene string only tags the
            // log lines.
            val result = module.getLocalUserInfo()
            parseUserInfoResult(result, fallback, scene = "getLocalUserInfo")
        }.getOrElse { throwable ->
            if (throwable is CancellationException) throw throwable
            println("[UserInfoHelper] getLocalUserInfo exception: ${throwable.message}")
            fallback
        }
    }

    /**
     * 同步获取本地用户信息并映射到 [AssetUserInfoUiModel]
     * @param bridge bridge 模块
     * @param fallback 解析失败时返回的回退模型
     */
    fun getLocalUserInfoSync(
        bridge: BridgeModule,
        fallback: AssetUserInfoUiModel = AssetUserInfoUiModel()
    ): AssetUserInfoUiModel {
        // This method does not suspend, so there is no cancellation check and every Throwable
        // yields the fallback.
        return runCatching {
            parseUserInfoResult(bridge.getLocalUserInfoSync(), fallback, scene = "getLocalUserInfoSync")
        }.getOrElse { throwable ->
            println("[UserInfoHelper] getLocalUserInfoSync exception: ${throwable.message}")
            fallback
        }
    }

    /**
     * 同步获取本地 user_id（trim 后返回）
     */
    fun getLocalUserId(
        bridge: BridgeModule,
        fallbackUserId: String = ""
    ): String {
        return runCatching {
            // The fallback carries only the user id, so a blank or missing id in the bridge data
            // gives fallbackUserId; for example fallbackUserId " u1 " with no id field returns
            // "u1".
            val fallback = AssetUserInfoUiModel(userId = fallbackUserId)
            parseUserInfoResult(bridge.getLocalUserInfoSync(), fallback, scene = "getLocalUserId").userId.trim()
        }.getOrElse { throwable ->
            println("[UserInfoHelper] getLocalUserId exception: ${throwable.message}")
            // The id is trimmed here too, so the result is trimmed whether or not parsing
            // succeeds.
            fallbackUserId.trim()
        }
    }

    /**
     * 同步获取本地账号 id（account_id）；没有 bridge、未登录或无该字段时为 null。
     */
    fun getLocalAid(bridge: BridgeModule?): String? {
        // A null bridge returns null before any bridge call is made.
        bridge ?: return null
        // There is no runCatching here, so an exception from the bridge call or the parsing
        // reaches the caller; a missing data object gives null and the root object is not
        // consulted.
        val dataObject = parseBridgeDataObject(parseBridgeJson(bridge.getLocalUserInfoSync())) ?: return null
        // Only account id keys are read, not user_id; a value of "  " trims to blank and becomes
        // null.
        return dataObject.optStringByKeys("account_id", "accountId").trim().ifBlank { null }
    }

    /**
     * 从本地同步用户信息中提取采集所需身份字段（user_id）。
     */
    fun getLocalCollectIdentity(
        bridge: BridgeModule,
        fallback: CollectUserIdentity = CollectUserIdentity()
    ): CollectUserIdentity {
        return runCatching {
            // Parsing failures inside parseCollectIdentity also end in the same fallback.
            parseCollectIdentity(bridge.getLocalUserInfoSync(), fallback)
        }.getOrElse { throwable ->
            println("[UserInfoHelper] getLocalCollectIdentity exception: ${throwable.message}")
            fallback
        }
    }

    /**
     * 异步获取 user_id（优先从用户信息接口获取，回退使用 [fallbackUserId]）
     */
    suspend fun getUserId(
        module: BridgeModule,
        fallbackUserId: String
    ): String {
        // Trimming happens after the fallback is chosen, so a padded fallbackUserId comes back
        // trimmed.
        val fallback = AssetUserInfoUiModel(userId = fallbackUserId)
        return getUserInfo(module, fallback).userId.trim()
    }

    /**
     * 统一登录前置校验：
     * 1. 先通过 getUserInfo 判断是否已登录
     * 2. 未登录时自动调用 login
     * 3. login 失败/取消按统一文案处理
     */
    suspend fun ensureLoggedIn(
        module: BridgeModule,
        failedFallback: String,
        cancelFallback: String? = "已取消登录",
        needLoginFallback: String = "请先登录后再继续",
        showFailureToast: Boolean = true,
        showCancelToast: Boolean = cancelFallback != null,
        showNeedLoginToast: Boolean = true,
        existingUserId: String = ""
    ): Boolean {
        // A whitespace-only existingUserId trims to blank and does not count as logged in.
        val preloadedUserId = existingUserId.trim()
        // A throwing getUserInfo counts as no user info here, so the flow falls through to login
        // instead of failing. A cancellation is rethrown, so a cancelled call never opens login.
        val userInfo = runCatching { module.getUserInfo() }
            .onFailure { if (it is CancellationException) throw it }
            .getOrNull()
        val userInfoObject = parseBridgeJson(userInfo)
        val userInfoData = parseBridgeDataObject(userInfoObject)
        // When there is no data object, the root object is searched instead, and account id keys
        // are accepted as a user id.
        val resolvedUserId = (userInfoData ?: userInfoObject)
            ?.optStringByKeys("user_id", "userId", "account_id", "accountId")
            .orEmpty()
            .trim()
        // Any one of the four signals is enough; a non-null data object counts even when it has no
        // id field.
        val hasAnyLoginIdentity = userInfoData != null ||
            resolvedUserId.isNotBlank() ||
            preloadedUserId.isNotBlank() ||
            bridgeActionStatus(userInfoObject) == "success"

        // An identity already present means login is never called.
        if (hasAnyLoginIdentity) {
            return true
        }
        // An exception from login is not caught here and reaches the caller. A "need_login" status
        // from login shows a toast only when showNeedLoginToast is true.
        return handleActionFailure(
            bridge = module,
            actionResult = module.login(),
            failedFallback = failedFallback,
            cancelFallback = cancelFallback,
            needLoginFallback = needLoginFallback,
            showFailureToast = showFailureToast,
            showCancelToast = showCancelToast,
            showNeedLoginToast = showNeedLoginToast
        )
    }

    /**
     * Unlike parseUserInfoResult, this uses the root object when there is no data object and
     * returns the fallback only when both are null.
     */
    internal fun parseCollectIdentity(
        rawResult: Any?,
        fallback: CollectUserIdentity
    ): CollectUserIdentity {
        val rootObject = parseBridgeJson(rawResult)
        val dataObject = parseBridgeDataObject(rootObject) ?: rootObject ?: return fallback

        // Only user id keys are read; with {"userId":""} and a fallback id of " a ", the result is
        // "a".
        val resolvedUserId = dataObject.optStringByKeys("user_id", "userId")
        return CollectUserIdentity(
            userId = resolvedUserId.ifBlank { fallback.userId }.trim()
        )
    }

    /**
     * Each field falls back to the matching fallback field on its own, so a partial response keeps
     * the fallback values for the missing fields.
     */
    private fun parseUserInfoResult(
        rawResult: Any?,
        fallback: AssetUserInfoUiModel,
        scene: String
    ): AssetUserInfoUiModel {
        val rootObject = parseBridgeJson(rawResult)
        // No root-object fallback here, so a response without a data object gives the whole
        // fallback.
        val dataObject = parseBridgeDataObject(rootObject)
        if (dataObject == null) {
            println("[UserInfoHelper] $scene bridge data is null")
            return fallback
        }

        // Example: {"accountId":"42"} with no user_id or userId gives userId "42"; a blank or
        // absent value keeps fallback.userId.
        val userId = dataObject.optStringByKeys("user_id", "userId", "account_id", "accountId")
            .ifBlank { fallback.userId }
        val phone = dataObject.optStringByKeys("phone", "phone_number", "mobile", "mobile_phone")
            .ifBlank { fallback.phone }
        val nickName = dataObject.optStringByKeys("nick_name", "nickName", "nickname", "userName")
            .ifBlank { fallback.nickName }
        val avatar = dataObject.optStringByKeys("avatar", "avatar_url", "avatarUrl")
            .ifBlank { fallback.avatar }
        val originalAvatar = dataObject.optStringByKeys("original_avatar", "originalAvatar")
            .ifBlank { fallback.originalAvatar }
        val background = dataObject.optStringByKeys("background", "background_url", "backgroundUrl", "cover_url", "coverUrl")
            .ifBlank { fallback.background }
        val profile = dataObject.optStringByKeys(
            "profile",
            "bio",
            "introduction",
            "description",
            "personalIntro"
        ).ifBlank { fallback.profile }
        val userType = dataObject.optStringByKeys("user_type", "userType")
            .ifBlank { fallback.userType }

        // copy keeps any fallback properties that are not listed below.
        return fallback.copy(
            userId = userId,
            phone = phone,
            nickName = nickName,
            avatar = avatar,
            originalAvatar = originalAvatar,
            background = background,
            profile = profile,
            userType = userType
        )
    }

    /**
     * Maps the status of a bridge action to true only for "success"; every other status returns
     * false, and a toast is shown if the matching flag allows it.
     */
    internal fun handleActionFailure(
        bridge: BridgeModule,
        actionResult: JSONObject?,
        failedFallback: String,
        cancelFallback: String? = null,
        needLoginFallback: String = "请先登录后再继续",
        showFailureToast: Boolean = true,
        showCancelToast: Boolean = cancelFallback != null,
        showNeedLoginToast: Boolean = true
    ): Boolean {
        return when (bridgeActionStatus(actionResult)) {
            "success" -> true
            "cancel" -> {
                // Both conditions are needed, so a null cancelFallback suppresses the toast even
                // when showCancelToast is true.
                if (showCancelToast && cancelFallback != null) {
                    bridge.toast(cancelFallback)
                }
                false
            }
            "need_login" -> {
                if (showNeedLoginToast) {
                    bridge.toast(needLoginFallback)
                }
                false
            }
            else -> {
                if (showFailureToast) {
                    // A null actionResult or a blank message makes the toast fall back to
                    // failedFallback.
                    val message = actionResult?.optString("message").orEmpty()
                    bridge.toast(message.ifBlank { failedFallback })
                }
                // Unknown or missing statuses land here and count as failure.
                false
            }
        }
    }
}
