/*
 * Exposes the settings page opening request as a no-argument bound callback.
 */
package com.miravik.kuikly.shared.pages.asset

internal fun AssetHomePageViewModel.requestOpenSettingsPageRef(): () -> Unit = ::requestOpenSettingsPage
