/*
 * Exposes the edit profile opening request as a no-argument bound callback.
 */
package com.miravik.kuikly.shared.pages.asset

internal fun AssetHomePageViewModel.requestOpenEditProfileRef(): () -> Unit = ::requestOpenEditProfile
