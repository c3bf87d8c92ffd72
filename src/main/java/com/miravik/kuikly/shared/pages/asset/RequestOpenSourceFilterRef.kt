/*
 * Exposes the source filter opening request as a no-argument bound callback.
 */
package com.miravik.kuikly.shared.pages.asset

internal fun AssetHomePageViewModel.requestOpenSourceFilterRef(): () -> Unit = ::requestOpenSourceFilter
