/*
 * Exposes the profile avatar load failure handler as a two-argument bound callback.
 */
package com.miravik.kuikly.shared.pages.asset

internal fun AssetHomePageViewModel.onProfileAvatarLoadFailureRef(): (String, Any?) -> Unit = ::onProfileAvatarLoadFailure
