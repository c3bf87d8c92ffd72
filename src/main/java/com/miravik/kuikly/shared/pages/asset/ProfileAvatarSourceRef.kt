/*
 * Exposes the profile avatar source string as a bound getter function.
 */
package com.miravik.kuikly.shared.pages.asset

internal fun AssetHomePageViewModel.profileAvatarSourceRef(): () -> String = ::profileAvatarSource
