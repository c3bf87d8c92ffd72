/*
 * Exposes the sticky tabs width as a bound Float getter function.
 */
package com.miravik.kuikly.shared.pages.asset

internal fun AssetHomePageViewModel.stickyTabsWidthRef(): () -> Float = ::stickyTabsWidth
