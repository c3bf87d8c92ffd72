/*
 * Builds display text and follow-state values for the asset home page. Follow types are normalized
 * with normalizeAssetFollowType before any comparison, so the checks see one canonical spelling,
 * and the toggle logic keeps a mutual relation consistent in both directions.
 */
package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.model.normalizeAssetFollowType

fun taskGeneratingLabel(
    typeLabel: String,
    progress: Int,
    queued: Boolean,
): String {
    // Progress of zero or below adds no suffix; 40 appends a newline and "40%".
    val progressSuffix = if (progress > 0) "\n$progress%" else ""
    return if (queued) {
        "${typeLabel}排队中...$progressSuffix"
    } else {
        "${typeLabel}生成中...$progressSuffix"
    }
}

fun isCurrentUserFollowing(followType: String): Boolean {
    val normalized = normalizeAssetFollowType(followType)
    return normalized == "FOLLOW_TYPE_FOLLOWING" || normalized == "FOLLOW_TYPE_MUTUAL"
}

// Derives the follow relation after a follow/unfollow action from the current one.
fun String.nextFollowTypeAfterAction(
    wasFollowing: Boolean,
    isFollowingAfter: Boolean,
): String {
    val current = normalizeAssetFollowType(this)
    return when {
        // Unfollowing a mutual relation leaves the other side's follow, so FOLLOWED; any other
        // unfollow gives NONE.
        wasFollowing && !isFollowingAfter && current == "FOLLOW_TYPE_MUTUAL" -> "FOLLOW_TYPE_FOLLOWED"
        wasFollowing && !isFollowingAfter -> "FOLLOW_TYPE_NONE"
        // Following back someone who already follows us makes it MUTUAL.
        !wasFollowing && isFollowingAfter && current == "FOLLOW_TYPE_FOLLOWED" -> "FOLLOW_TYPE_MUTUAL"
        !wasFollowing && isFollowingAfter -> "FOLLOW_TYPE_FOLLOWING"
        else -> current
    }
}

/**
 * The receiver string is not read; only wasFollowing picks the message.
 */
fun String.followActionToastMessage(wasFollowing: Boolean): String {
    return if (wasFollowing) {
        "已取消关注"
    } else {
        "关注成功"
    }
}
