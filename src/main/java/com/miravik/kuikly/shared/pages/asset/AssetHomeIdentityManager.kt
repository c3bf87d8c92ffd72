/*
 * Keeps the asset home page's identity state consistent. All state is read and written through the
 * Access interface that the host page supplies. The source string chooses between self mode and
 * other mode. In other mode, the refresh methods compare the target id with a local or
 * bridge-fetched user id to flag that the user is viewing their own page as another person would.
 * In self mode, the sync methods reload user info through UserInfoHelper. If the trimmed user id
 * changed, they replace the info, rebuild the profile from the repository and reset every tab
 * state; otherwise they merge the new info into the current one.
 */
package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.base.BridgeModule
import com.miravik.kuikly.shared.model.AssetHomeContentKey
import com.miravik.kuikly.shared.model.AssetHomeMode
import com.miravik.kuikly.shared.model.AssetHomeProfileUiModel
import com.miravik.kuikly.shared.model.AssetHomeTabState
import com.miravik.kuikly.shared.model.AssetUserInfoUiModel
import com.miravik.kuikly.shared.repository.AssetDomainRepository
import com.miravik.kuikly.shared.utils.UserInfoHelper
import com.miravik.kuikly.shared.utils.mergeProfileInfoUpdate

internal class AssetHomeIdentityManager(
    private val access: Access,
) {
    /**
     * A blank or whitespace-only source counts as the home tab; for example, "  " trims to "",
     * becomes "home_tab" and returns true.
     */
    fun isHomeTabSource(value: String): Boolean {
        return value.trim().ifBlank { "home_tab" } == "home_tab"
    }

    fun shouldUseOtherPageModeForSource(value: String): Boolean {
        return !isHomeTabSource(value)
    }

    fun updateViewingSelfAsOther(
        stage: String,
        localUserId: String,
    ) {
        // Fills in the session user id only when none is known yet, so an existing id is never
        // overwritten here.
        if (localUserId.isNotBlank() && access.currentUserInfo.userId.isBlank()) {
            access.currentUserInfo = access.currentUserInfo.copy(userId = localUserId)
        }
        // All four conditions must hold, so a blank localUserId always yields false.
        val nextViewingSelfAsOther =
            access.pageMode == AssetHomeMode.OTHER &&
                access.targetUserId.isNotBlank() &&
                localUserId.isNotBlank() &&
                access.targetUserId == localUserId
        if (access.isViewingSelfAsOther != nextViewingSelfAsOther) {
            access.isViewingSelfAsOther = nextViewingSelfAsOther
        }
        // The unfollow confirmation is cleared whenever the page is recognised as the viewer's
        // own.
        if (nextViewingSelfAsOther) {
            access.unfollowConfirmVisible = false
        }
    }

    fun refreshViewingSelfAsOther(stage: String) {
        // The bridge is queried only in other mode with a target; otherwise "" is passed, which
        // forces the flag to false.
        val localUserId =
            if (access.pageMode == AssetHomeMode.OTHER && access.targetUserId.isNotBlank()) {
                UserInfoHelper.getLocalUserId(access.bridge, access.currentUserInfo.userId).trim()
            } else {
                ""
            }
        updateViewingSelfAsOther(stage = stage, localUserId = localUserId)
    }

    /**
     * The cheap local id check runs first. The fuller user-info lookup runs only when the page is
     * still in other mode with a target and the local id did not match.
     */
    suspend fun refreshViewingSelfAsOtherWithUserInfo(stage: String) {
        refreshViewingSelfAsOther(stage = "$stage.local")
        if (
            access.pageMode != AssetHomeMode.OTHER ||
            access.targetUserId.isBlank() ||
            access.isViewingSelfAsOther
        ) {
            return
        }
        val userId = UserInfoHelper.getUserId(access.bridge, access.currentUserInfo.userId).trim()
        updateViewingSelfAsOther(stage = "$stage.userInfo", localUserId = userId)
    }

    fun applyProfileState(
        nextProfile: AssetHomeProfileUiModel,
        keepIntroState: Boolean,
        clearAvatarFailure: Boolean,
    ) {
        // Intro expansion state survives only when the caller asks for it and the intro text is
        // unchanged; any other case collapses the intro and clears introCanExpand.
        val shouldKeepIntroState = keepIntroState && nextProfile.intro == access.profile.intro
        access.profile = nextProfile
        if (clearAvatarFailure) {
            access.profileAvatarLoadFailed = false
        }
        if (!shouldKeepIntroState) {
            access.introExpanded = false
            access.introCanExpand = false
        }
    }

    fun resolvedSessionUserId(): String {
        return access.currentUserInfo.userId.trim()
    }

    fun resolvedDisplayedUserId(): String {
        // Prefers the id of the displayed profile and falls back to the session id.
        return access.profile.userId.trim().ifBlank { resolvedSessionUserId() }
    }

    /**
     * Uses the opposite order from resolvedDisplayedUserId: the session id first, then the
     * displayed id.
     */
    fun resolvedEditableProfileUserId(): String {
        return resolvedSessionUserId().ifBlank { resolvedDisplayedUserId() }
    }

    suspend fun resolvedPublishShareAccountId(): String {
        // The bridge lookup is seeded with the session id or the displayed id; a blank result
        // falls back to the displayed id.
        val userId = UserInfoHelper.getUserId(access.bridge, resolvedSessionUserId().ifBlank { resolvedDisplayedUserId() })
        return userId.ifBlank { resolvedDisplayedUserId() }
    }

    suspend fun loadUserInfo() {
        access.currentUserInfo = UserInfoHelper.getUserInfo(access.bridge, access.currentUserInfo)
    }

    suspend fun syncSelfUserInfoBeforeProfileRefresh(source: String) {
        if (access.pageMode != AssetHomeMode.SELF) {
            return
        }
        val previousUserInfo = access.currentUserInfo
        val localUserInfo = UserInfoHelper.getLocalUserInfo(access.bridge, previousUserInfo)
        // A full user-info lookup is made only when the local lookup returned no user id.
        val nextUserInfo = if (localUserInfo.userId.isBlank()) {
            UserInfoHelper.getUserInfo(access.bridge, localUserInfo)
        } else {
            localUserInfo
        }
        val previousUserId = previousUserInfo.userId.trim()
        // On an account switch the new info replaces the old wholesale with no merge, and any
        // pending profile update is dropped.
        if (hasAccountChanged(previousUserId, nextUserInfo.userId.trim())) {
            resetAllTabStatesForAccountSwitch(previousUserId, nextUserInfo)
            access.hasPendingProfileInfoUpdate = false
            return
        }
        access.currentUserInfo = mergeProfileInfoUpdate(previousUserInfo, nextUserInfo)
    }

    /**
     * 页面恢复时通过桥接重新读取当前用户信息。
     * @return true 表示检测到账号切换并已重置各 tab 状态。
     */
    suspend fun syncSelfUserOnResume(source: String): Boolean {
        if (access.pageMode != AssetHomeMode.SELF) {
            return false
        }
        val previousUserId = access.currentUserInfo.userId.trim()
        // If reading the local id throws, the method returns false and leaves all state untouched.
        val cachedUserId = try {
            UserInfoHelper.getLocalUserId(access.bridge, previousUserId).trim()
        } catch (_: Throwable) {
            return false
        }
        // The first check uses the cached local id; the second check after loading catches a
        // change that shows up only in the fuller lookup.
        if (hasAccountChanged(previousUserId, cachedUserId)) {
            val nextUserInfo = loadFreshSelfUserInfo(cachedUserId, "$source.localAccountChanged")
            resetAllTabStatesForAccountSwitch(previousUserId, nextUserInfo)
            access.hasPendingProfileInfoUpdate = false
            return true
        }
        // A blank cached id reuses the previous id, so the reload targets the same account.
        val nextUserId = cachedUserId.ifBlank { previousUserId }
        val nextUserInfo = loadFreshSelfUserInfo(nextUserId, "$source.sameAccount")
        if (hasAccountChanged(previousUserId, nextUserInfo.userId.trim())) {
            resetAllTabStatesForAccountSwitch(previousUserId, nextUserInfo)
            access.hasPendingProfileInfoUpdate = false
            return true
        }
        // 有待生效的资料更新时只补齐空字段，否则按常规合并
        access.currentUserInfo =
            if (access.hasPendingProfileInfoUpdate) {
                fillBlankFieldsFrom(access.currentUserInfo, nextUserInfo)
            } else {
                mergeProfileInfoUpdate(access.currentUserInfo, nextUserInfo)
            }
        // The pending flag is cleared after either merge branch.
        access.hasPendingProfileInfoUpdate = false
        return false
    }

    suspend fun loadFreshSelfUserInfo(
        userId: String,
        source: String,
    ): AssetUserInfoUiModel {
        val baseUserInfo = AssetUserInfoUiModel(userId = userId.trim())
        // A blank id returns an empty model without making any bridge calls.
        if (baseUserInfo.userId.isBlank()) {
            return AssetUserInfoUiModel()
        }
        // Each step falls back to the previous result on failure, so the worst case is
        // baseUserInfo carrying only the id.
        val localUserInfo = runCatching {
            UserInfoHelper.getLocalUserInfo(access.bridge, baseUserInfo)
        }.getOrDefault(baseUserInfo)
        return runCatching {
            UserInfoHelper.getUserInfo(access.bridge, localUserInfo)
        }.getOrDefault(localUserInfo)
    }

    fun hasAccountChanged(previousUserId: String, nextUserId: String): Boolean {
        // Examples: "" and "" gives false; "a" and "" gives true, so a logout counts as a change;
        // "a" and "a" gives false. The ids are compared exactly as given, so callers trim them
        // first.
        return previousUserId != nextUserId && (previousUserId.isNotBlank() || nextUserId.isNotBlank())
    }

    fun resetAllTabStatesForAccountSwitch(
        previousUserId: String,
        nextUserInfo: AssetUserInfoUiModel,
    ) {
        access.currentUserInfo = nextUserInfo
        val nextProfile = access.repository.buildSelfHomeProfile(nextUserInfo)
        applyProfileState(nextProfile, keepIntroState = false, clearAvatarFailure = true)
        // The reset runs on every tab in tabStates.
        access.tabStates.values.forEach { it.reset() }
    }

    /**
     * Non-blank values in baseUserInfo always win, and incoming values only fill blanks; for
     * example, base nickName "" with incoming "x" gives "x", while base "y" stays "y".
     */
    private fun fillBlankFieldsFrom(
        baseUserInfo: AssetUserInfoUiModel,
        incomingUserInfo: AssetUserInfoUiModel,
    ): AssetUserInfoUiModel {
        return baseUserInfo.copy(
            userId = baseUserInfo.userId.ifBlank { incomingUserInfo.userId },
            phone = baseUserInfo.phone.ifBlank { incomingUserInfo.phone },
            nickName = baseUserInfo.nickName.ifBlank { incomingUserInfo.nickName },
            avatar = baseUserInfo.avatar.ifBlank { incomingUserInfo.avatar },
            originalAvatar = baseUserInfo.originalAvatar.ifBlank { incomingUserInfo.originalAvatar },
            background = baseUserInfo.background.ifBlank { incomingUserInfo.background },
            profile = baseUserInfo.profile.ifBlank { incomingUserInfo.profile },
            userType = baseUserInfo.userType.ifBlank { incomingUserInfo.userType },
        )
    }

    /**
     * The manager only reads the val members and writes the var members; it holds no identity
     * state of its own.
     */
    interface Access {
        val bridge: BridgeModule
        val pageMode: AssetHomeMode
        val targetUserId: String
        val repository: AssetDomainRepository
        var currentUserInfo: AssetUserInfoUiModel
        var profile: AssetHomeProfileUiModel
        var isViewingSelfAsOther: Boolean
        var hasPendingProfileInfoUpdate: Boolean
        var profileAvatarLoadFailed: Boolean
        var introExpanded: Boolean
        var introCanExpand: Boolean
        var unfollowConfirmVisible: Boolean
        val tabStates: LinkedHashMap<AssetHomeContentKey, AssetHomeTabState>
    }
}
