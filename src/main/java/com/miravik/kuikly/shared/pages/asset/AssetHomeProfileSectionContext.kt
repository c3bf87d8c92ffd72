package com.miravik.kuikly.shared.pages.asset

/**
 * Each field is a function rather than a value, so the profile section gets whatever the caller
 * returns at each call instead of a copy fixed when this context is built.
 */
data class AssetHomeProfileSectionContext(
    val pageMode: () -> AssetHomePageMode,
    val profile: () -> AssetHomeProfileUiModel?,
    val profileContentTopMargin: () -> Float,
    val updateProfileSectionHeight: (Float) -> Unit,
    val updateExpandedIntroHeight: (String) -> Float,
    val requestOpenAvatarPreview: () -> Unit,
    val shouldShowRemoteProfileAvatar: () -> Boolean,
    val profileAvatarSource: () -> String,
    val onProfileAvatarLoadFailure: (String, String) -> Unit,
    val shouldShowDefaultProfileAvatar: () -> Boolean,
    val defaultProfileAvatarSource: () -> String,
    val profileName: () -> String,
    val requestCopyUserId: () -> Unit,
    val introContentWidth: () -> Float,
    val introText: () -> String,
    val markIntroCanExpand: (Boolean) -> Unit,
    val introExpanded: () -> Boolean,
    val introCanExpand: () -> Boolean,
    val requestExpandIntro: () -> Unit,
    val requestCollapseIntro: () -> Unit,
    val canOpenFollowList: (String) -> Boolean,
    val requestOpenFollowList: (String) -> Unit,
    val formatCount: (Int) -> String,
    val statCountAt: (Int) -> Int,
    val statLabelAt: (Int) -> String,
    val requestOpenEditProfile: () -> Unit,
    val requestOpenSettingsPage: () -> Unit,
    val shouldShowFollowAction: () -> Boolean,
    val followActionText: () -> String,
    val requestOpenFollowAction: () -> Unit,
)
