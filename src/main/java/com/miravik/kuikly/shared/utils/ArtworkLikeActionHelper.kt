/*
 * Submits a like or unlike for an artwork on behalf of an account and returns whether it
 * succeeded, leaving any page state change to the caller. Both public entry points forward their
 * arguments unchanged to one private routine, differing only in the like flag. That routine checks
 * the ids first, then asks UserInfoHelper.ensureLoggedIn with the given hint, then calls the
 * matching repository method and toasts on failure. The optional log callback receives start,
 * failure and success lines.
 */
package com.miravik.kuikly.shared.utils

import com.miravik.kuikly.shared.base.BridgeModule
import com.miravik.kuikly.shared.repository.ArtworkRepository

/**
 * 作品点赞/取消点赞公共动作。
 * 页面只需要声明成功后的状态变化，登录态确认和后端请求统一收敛到这里。
 */
object ArtworkLikeActionHelper {
    suspend fun onLike(
        module: BridgeModule,
        repository: ArtworkRepository,
        accountId: String,
        assetId: String,
        loginHint: String = "操作失败，请稍后重试",
        log: ((String) -> Unit)? = null,
    ): Boolean {
        return submitLikeAction(
            module = module,
            repository = repository,
            accountId = accountId,
            assetId = assetId,
            like = true,
            loginHint = loginHint,
            log = log,
        )
    }

    suspend fun onUnlike(
        module: BridgeModule,
        repository: ArtworkRepository,
        accountId: String,
        assetId: String,
        loginHint: String = "操作失败，请稍后重试",
        log: ((String) -> Unit)? = null,
    ): Boolean {
        return submitLikeAction(
            module = module,
            repository = repository,
            accountId = accountId,
            assetId = assetId,
            like = false,
            loginHint = loginHint,
            log = log,
        )
    }

    private suspend fun submitLikeAction(
        module: BridgeModule,
        repository: ArtworkRepository,
        accountId: String,
        assetId: String,
        like: Boolean,
        loginHint: String,
        log: ((String) -> Unit)?,
    ): Boolean {
        val actionName = if (like) "like" else "unlike"
        log?.invoke("$actionName start assetId=$assetId accountId=$accountId")
        // Blank ids toast the local failure text and return false before the login check, so no
        // request is sent for them.
        if (accountId.isBlank() || assetId.isBlank()) {
            module.toast(if (like) "点赞失败" else "取消点赞失败")
            return false
        }

        // No toast is shown here on false; the hint is handed to ensureLoggedIn instead.
        if (!UserInfoHelper.ensureLoggedIn(module, loginHint)) {
            return false
        }

        val response = if (like) {
            repository.likeArtwork(accountId, assetId)
        } else {
            repository.unlikeArtwork(accountId, assetId)
        }
        // Any nonzero code counts as failure; a blank server message falls back to the local text,
        // so unlike with code 1 and message "" toasts the unlike failure text.
        if (response.code != 0) {
            val message = response.message.ifBlank { if (like) "点赞失败" else "取消点赞失败" }
            log?.invoke("$actionName failed assetId=$assetId accountId=$accountId code=${response.code} message=${response.message}")
            module.toast(message)
            return false
        }

        // Success does not depend on response.data?.liked, which may be null and is only logged.
        log?.invoke("$actionName success assetId=$assetId accountId=$accountId liked=${response.data?.liked}")
        return true
    }
}
