package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.base.isAndroidPlatform
import com.miravik.kuikly.shared.components.tracking.AppEventTracker
import com.miravik.kuikly.shared.model.AssetHomeMediaTab
import com.miravik.kuikly.shared.model.AssetHomeMode
import com.miravik.kuikly.shared.model.GenerationPageData
import com.miravik.kuikly.shared.utils.TaskTypeMapping
import com.miravik.kuikly.shared.utils.UserInfoHelper
import com.miravik.kuikly.shared.utils.buildArtworkFollowChangedPayload
import com.miravik.kuikly.shared.utils.isBridgeSuccess
import com.tencent.kuikly.core.coroutines.launch
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.pager.Pager
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json

private const val LOGIN_REQUIRED_MESSAGE = "服务器连接失败，请稍后重试"

private const val NOTIFY_ARTWORK_FOLLOW_CHANGED = "miravik_artwork_follow_changed"

class AssetHomePageViewModel(
	private val pager: Pager,
) : AssetHomeTabManager.Access, AssetHomeIdentityManager.Access {

	private val json = Json { ignoreUnknownKeys = true }

	suspend fun openCreatePage() {
		AppEventTracker.reportGenerationEntryClick(bridge, "asset_tab", "go_create")
		val subTypeStr = if (currentMediaTab == AssetHomeMediaTab.VIDEO) {
			"TASK_SUB_TYPE_TEXT_GEN_VIDEO"
		} else {
			"TASK_SUB_TYPE_TEXT_GEN_IMAGE"
		}
		val taskType = if (currentMediaTab == AssetHomeMediaTab.VIDEO) {
			TaskTypeMapping.taskTypeStrToNum("TASK_TYPE_GEN_VIDEO")
		} else {
			TaskTypeMapping.taskTypeStrToNum("TASK_TYPE_GEN_IMAGE")
		}
		// Fixed values are used when a mapping returns null.
		val taskSubType = TaskTypeMapping.taskSubTypeStrToNum(subTypeStr) ?: 95
		val data = GenerationPageData(
			source = "asset",
			taskTypeEnum = taskType ?: 48,
			taskSubTypeEnum = taskSubType,
		)
		router.openPage(
			"creation_generation_page",
			JSONObject(json.encodeToString(GenerationPageData.serializer(), data)),
		)
	}

	suspend fun openSettingsPage() {
		val result = bridge.jumpToWebView("/m/settings", "设置")
		if (!isBridgeSuccess(result)) {
			bridge.toast("服务器连接失败，请稍后重试")
		}
	}

	fun openEditProfile() {
		router.openPage(
			"profile_edit",
			JSONObject().apply {
				put("account_id", identityManager.resolvedEditableProfileUserId())
				put("nickname", currentUserInfo.nickName)
				put("avatar_url", currentUserInfo.avatar)
				if (currentUserInfo.background.isNotBlank()) {
					put("background_url", currentUserInfo.background)
				}
				if (currentUserInfo.profile.isNotBlank()) {
					put("bio", currentUserInfo.profile)
				}
			},
		)
	}

	fun openFollowList(index: Int) {
		if (!canOpenFollowList(index)) return
		val userId = identityManager.resolvedDisplayedUserId()
		// Index 0 opens the following tab and 1 the fans tab; canOpenFollowList rejects any other
		// index.
		val initialTab = if (index == 1) "fans" else "following"
		router.openPage(
			"profile_follow_list",
			JSONObject().apply {
				// The key is left out when no user id resolves.
				if (userId.isNotBlank()) {
					put("userId", userId)
				}
				put("nickName", profile.nickName)
				put("initialTab", initialTab)
				put("followingCount", statCountAt(0))
				put("fansCount", statCountAt(1))
			},
		)
	}

	fun canOpenFollowList(index: Int): Boolean {
		return _pageMode == AssetHomeMode.SELF && index in 0..1
	}

	fun openFollowAction() {
		identityManager.refreshViewingSelfAsOther("openFollowAction")
		if (!shouldShowFollowAction() || isActionLoading || targetUserId.isBlank()) return
		pager.lifecycleScope.launch {
			val isLoggedIn = UserInfoHelper.ensureLoggedIn(
				bridge = bridge,
				toastMessage = LOGIN_REQUIRED_MESSAGE,
				requestUserInfo = false,
				verifyWithServer = false,
				currentUserId = currentUserInfo.userId,
			)
			if (!isLoggedIn) return@launch
			identityManager.refreshViewingSelfAsOtherWithUserInfo("openFollowAction.afterLogin")
			// The identity is re-resolved after login with user info, so the viewer may turn out
			// to be this profile's owner; the action is dropped in that case.
			if (!shouldShowFollowAction()) return@launch
			// When the viewer already follows, the first tap only opens the unfollow confirmation;
			// the actual unfollow runs from confirmUnfollowAction.
			if (isCurrentUserFollowing(profile.followType)) {
				unfollowConfirmVisible = true
				return@launch
			}
			performFollowAction(unfollow = false)
		}
	}

	fun dismissUnfollowConfirm() {
		unfollowConfirmVisible = false
	}

	fun confirmUnfollowAction() {
		identityManager.refreshViewingSelfAsOther("confirmUnfollowAction")
		// A rejected confirm still closes the dialog so it does not stay on screen with nothing to
		// act on.
		if (!shouldShowFollowAction() || isActionLoading || targetUserId.isBlank()) {
			unfollowConfirmVisible = false
			return
		}
		pager.lifecycleScope.launch {
			// The dialog closes before the login await, so it cannot stay open or be confirmed
			// twice while login is pending.
			unfollowConfirmVisible = false
			val isLoggedIn = UserInfoHelper.ensureLoggedIn(
				bridge = bridge,
				toastMessage = LOGIN_REQUIRED_MESSAGE,
				requestUserInfo = false,
				verifyWithServer = false,
				currentUserId = currentUserInfo.userId,
			)
			if (!isLoggedIn) return@launch
			identityManager.refreshViewingSelfAsOtherWithUserInfo("confirmUnfollowAction.afterLogin")
			if (!shouldShowFollowAction()) return@launch
			// Follow state may have changed while login was awaited, so unfollow proceeds only if
			// the viewer still follows.
			if (!isCurrentUserFollowing(profile.followType)) return@launch
			performFollowAction(unfollow = true)
		}
	}

	private suspend fun performFollowAction(unfollow: Boolean) {
		// While true, the guards in openFollowAction and confirmUnfollowAction drop repeated taps;
		// finally resets it even when the request throws.
		isActionLoading = true
		try {
			val before = profile.followType
			val response = if (unfollow) {
				repository.unfollowUser(targetUserId)
			} else {
				repository.followUser(targetUserId)
			}
			if (response.code == 0) {
				// Without follow data from the server, assume the requested action took effect.
				val nextFollowState = response.data?.isFollowing ?: !unfollow
				// The shown profile changes only when follow data is returned, but the bridge
				// report and notify below still run using the fallback state.
				response.data?.let { data ->
					identityManager.applyProfileState(
						profile.copy(
							followType = nextFollowTypeAfterAction(before, unfollow, data.isFollowing),
						),
						true,
						false,
					)
				}
				// The bridge is told about the change only on Android; the notify below is posted
				// on every platform.
				if (isAndroidPlatform()) {
					bridge.reportFollowChanged(targetUserId, nextFollowState)
				}
				notify.postNotify(
					NOTIFY_ARTWORK_FOLLOW_CHANGED,
					buildArtworkFollowChangedPayload(targetUserId, nextFollowState),
				)
				bridge.toastDefault(followActionToastMessage(response.message, unfollow))
				launchPageStateSync(
					refreshAction = {
						// Refresh failures are ignored, but cancellation still propagates.
						val error = runCatching { refreshProfile() }.exceptionOrNull()
						if (error is CancellationException) {
							throw error
						}
					},
				)
			} else {
				bridge.toast(response.message.ifBlank { "操作失败" })
			}
		} finally {
			isActionLoading = false
		}
	}

	fun copyUserId() {
		if (profile.userId.isBlank()) {
			bridge.toast("用户 ID 不存在")
			return
		}
		bridge.copyToPasteboard(profile.userId)
		bridge.toast("已复制")
	}

}
