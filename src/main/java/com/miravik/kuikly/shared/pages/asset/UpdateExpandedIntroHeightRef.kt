/*
 * Exposes the expanded intro height updater as a bound callback taking a Float.
 */
package com.miravik.kuikly.shared.pages.asset

internal fun AssetHomePageViewModel.updateExpandedIntroHeightRef(): (Float) -> Unit = ::updateExpandedIntroHeight
