/*
 * Exposes the follow action opening request as a no-argument bound callback.
 */
package com.miravik.kuikly.shared.pages.asset

internal fun AssetHomePageViewModel.requestOpenFollowActionRef(): () -> Unit = ::requestOpenFollowAction
