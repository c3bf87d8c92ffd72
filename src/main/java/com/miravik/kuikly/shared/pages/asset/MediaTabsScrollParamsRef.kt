/*
 * Exposes the media tabs scroll params as a bound getter function that re-reads the value per
 * call.
 */
package com.miravik.kuikly.shared.pages.asset

import com.tencent.kuikly.core.views.ScrollParams

internal fun AssetHomePageViewModel.mediaTabsScrollParamsRef(): () -> ScrollParams = ::mediaTabsScrollParams
