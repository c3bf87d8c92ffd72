/*
 * Exposes media tab selection as a bound callback that takes the chosen tab.
 */
package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.model.AssetHomeMediaTab

internal fun AssetHomePageViewModel.requestSelectMediaTabRef(): (AssetHomeMediaTab) -> Unit = ::requestSelectMediaTab
