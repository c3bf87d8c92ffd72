/*
 * Exposes the sticky top tab width as a bound Float getter function.
 */
package com.miravik.kuikly.shared.pages.asset

internal fun AssetHomePageViewModel.stickyTopTabWidthRef(): () -> Float = ::stickyTopTabWidth
