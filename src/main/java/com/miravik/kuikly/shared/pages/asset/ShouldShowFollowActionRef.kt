/*
 * Exposes whether to show the follow action as a bound Boolean getter.
 */
package com.miravik.kuikly.shared.pages.asset

internal fun AssetHomePageViewModel.shouldShowFollowActionRef(): () -> Boolean = ::shouldShowFollowAction
