/*
 * Exposes the sticky tabs height updater as a bound callback taking a Float.
 */
package com.miravik.kuikly.shared.pages.asset

internal fun AssetHomePageViewModel.updateStickyTabsHeightRef(): (Float) -> Unit = ::updateStickyTabsHeight
