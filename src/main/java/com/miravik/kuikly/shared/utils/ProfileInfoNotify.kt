/*
 * Writes, reads and applies profile-info update payloads for a user model. The builder writes only
 * non-blank fields. The parser reads fields under "data" or at the top level and accepts alternate
 * key names. The merge keeps current values wherever the update is blank. The last check decides
 * whether an update concerns the target user.
 */
package com.miravik.kuikly.shared.utils

import com.miravik.kuikly.shared.model.AssetUserInfoUiModel
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

internal fun buildProfileInfoUpdatedPayload(
    userId: String = "",
    nickName: String = "",
    avatar: String = "",
    background: String = "",
    profile: String = ""
): JSONObject {
    return JSONObject().apply {
        if (userId.isNotBlank()) put("userId", userId)
        if (nickName.isNotBlank()) put("nickName", nickName)
        if (avatar.isNotBlank()) put("avatar", avatar)
        if (background.isNotBlank()) put("background", background)
        if (profile.isNotBlank()) put("profile", profile)
    }
}

internal fun parseProfileInfoUpdatedPayload(extra: JSONObject?): AssetUserInfoUiModel {
    // If "data" is missing or is not an object, the top-level object itself is read.
    val payload = extra?.optJSONObject("data") ?: extra
    // For each field, the camelCase key wins when it is non-blank, otherwise the alternate key is
    // used; for example {"nickname":"x"} yields nickName "x".
    val userId = payload?.optString("userId").orEmpty().ifBlank {
        payload?.optString("account_id").orEmpty()
    }
    val nickName = payload?.optString("nickName").orEmpty().ifBlank {
        payload?.optString("nickname").orEmpty()
    }
    val avatar = payload?.optString("avatar").orEmpty().ifBlank {
        payload?.optString("avatarUrl").orEmpty()
    }
    val background = payload?.optString("background").orEmpty().ifBlank {
        payload?.optString("backgroundUrl").orEmpty()
    }
    val profile = payload?.optString("profile").orEmpty().ifBlank {
        payload?.optString("bio").orEmpty()
    }
    // phone, originalAvatar and userType are not read here, so they come from the model's
    // defaults.
    return AssetUserInfoUiModel(
        userId = userId,
        nickName = nickName,
        avatar = avatar,
        background = background,
        profile = profile
    )
}

/**
 * A blank update field never clears a value: an update with nickName "" keeps the current
 * nickname.
 */
internal fun mergeProfileInfoUpdate(current: AssetUserInfoUiModel, update: AssetUserInfoUiModel): AssetUserInfoUiModel = current.run {
    copy(
        userId = update.userId.ifBlank { userId },
        phone = update.phone.ifBlank { phone },
        nickName = update.nickName.ifBlank { nickName },
        avatar = update.avatar.ifBlank { avatar },
        originalAvatar = update.originalAvatar.ifBlank { originalAvatar },
        background = update.background.ifBlank { background },
        profile = update.profile.ifBlank { profile },
        userType = update.userType.ifBlank { userType }
    )
}

internal fun shouldHandleProfileInfoUpdate(targetUserId: String, updateUserId: String): Boolean {
    return targetUserId.trim().let { target ->
        val update = updateUserId.trim()
        // A blank ID on either side counts as a match, so an update without a user ID applies to
        // any target. The comparison is trimmed and case-sensitive.
        target.isBlank() || update.isBlank() || target == update
    }
}
