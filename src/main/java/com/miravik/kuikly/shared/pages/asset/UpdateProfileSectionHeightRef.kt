/*
 * Exposes the profile section height updater as a bound callback taking a Float.
 */
package com.miravik.kuikly.shared.pages.asset

internal fun AssetHomePageViewModel.updateProfileSectionHeightRef(): (Float) -> Unit = ::updateProfileSectionHeight
