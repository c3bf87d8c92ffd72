/*
 * Exposes whether to show the remote profile avatar as a bound Boolean getter.
 */
package com.miravik.kuikly.shared.pages.asset

internal fun AssetHomePageViewModel.shouldShowRemoteProfileAvatarRef(): () -> Boolean = ::shouldShowRemoteProfileAvatar
