/*
 * Bundles as function values the reads and actions a profile section uses: getters are called when
 * needed, so each call sees current page state, while setters and request callbacks send heights,
 * intro expansion and user actions back to whoever built the context.
 */
package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.model.AssetHomeMode
import com.miravik.kuikly.shared.model.AssetHomeProfileUiModel
import com.tencent.kuikly.core.base.attr.ImageUri

/**
 * As a data class, equals, hashCode and copy work on the lambda references themselves, so two
 * contexts built from separate lambdas differ even if they return the same values.
 */
data class AssetHomeProfileSectionContext(
    val pageMode: () -> AssetHomeMode,
    val profile: () -> AssetHomeProfileUiModel,
    val profileContentTopMargin: () -> Float,
    val updateProfileSectionHeight: (Float) -> Unit,
    val updateExpandedIntroHeight: (Float) -> Unit,
    val requestOpenAvatarPreview: () -> Unit,
    val shouldShowRemoteProfileAvatar: () -> Boolean,
    val profileAvatarSource: () -> String,
    val onProfileAvatarLoadFailure: (String, Any?) -> Unit,
    val shouldShowDefaultProfileAvatar: () -> Boolean,
    val defaultProfileAvatarSource: () -> ImageUri,
    val profileName: () -> String,
    val requestCopyUserId: () -> Unit,
    val introContentWidth: () -> Float,
    val introText: () -> String,
    val markIntroCanExpand: (String) -> Unit,
    val introExpanded: () -> Boolean,
    val introCanExpand: () -> Boolean,
    val requestExpandIntro: () -> Unit,
    val requestCollapseIntro: () -> Unit,
    val canOpenFollowList: (Int) -> Boolean,
    val requestOpenFollowList: (Int) -> Unit,
    val formatCount: (String) -> String,
    val statCountAt: (Int) -> String,
    val statLabelAt: (Int) -> String,
    val requestOpenEditProfile: () -> Unit,
    val requestOpenSettingsPage: () -> Unit,
    val shouldShowFollowAction: () -> Boolean,
    val followActionText: () -> String,
    val requestOpenFollowAction: () -> Unit,
)
