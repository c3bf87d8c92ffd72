/*
 * Sends a follow request for an account and returns whether it succeeded. A blank id is rejected
 * with a toast, and login must be confirmed through UserInfoHelper before the repository is
 * called. Response code 0 counts as success; any other code toasts the server message, or a
 * default text when that message is blank.
 */
package com.miravik.kuikly.shared.utils

import com.miravik.kuikly.shared.base.BridgeModule
import com.miravik.kuikly.shared.repository.AssetDomainRepository

/**
 * 确保登录后调用关注接口（含失败文案）。
 */
object ArtworkFollowActionHelper {
  suspend fun onFollow(
    module: BridgeModule,
    repository: AssetDomainRepository,
    accountId: String,
    retryMessage: String = "操作失败，请稍后重试",
    log: ((String) -> Unit)? = null,
  ): Boolean {
    log?.invoke("follow start accountId=$accountId")
    if (accountId.isBlank()) {
      module.toast("关注失败")
      return false
    }
    // Returns before any network call when login is not confirmed; retryMessage is passed only to
    // this check.
    if (!UserInfoHelper.ensureLoggedIn(module, retryMessage)) {
      return false
    }
    val response = repository.followUser(accountId)
    return if (response.code == 0) {
      log?.invoke("follow success accountId=$accountId isFollowing=${response.data?.isFollowing}")
      true
    } else {
      log?.invoke("follow failed accountId=$accountId code=${response.code} message=${response.message}")
      module.toast(response.message.ifBlank { "关注失败" })
      false
    }
  }
}
