/*
 * Exposes the view model's follow action text as a bound getter function.
 */
package com.miravik.kuikly.shared.pages.asset

internal fun AssetHomePageViewModel.followActionTextRef(): () -> String = ::followActionText
