/*
 * Exposes the avatar preview opening request as a no-argument bound callback.
 */
package com.miravik.kuikly.shared.pages.asset

internal fun AssetHomePageViewModel.requestOpenAvatarPreviewRef(): () -> Unit = ::requestOpenAvatarPreview
