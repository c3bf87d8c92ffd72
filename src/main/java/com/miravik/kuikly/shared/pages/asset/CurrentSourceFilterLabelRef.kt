/*
 * Exposes the view model's current source filter label as a reusable, bound getter function.
 */
package com.miravik.kuikly.shared.pages.asset

internal fun AssetHomePageViewModel.currentSourceFilterLabelRef(): () -> String = ::currentSourceFilterLabel
