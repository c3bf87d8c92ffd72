/*
 * Exposes top tab selection as a bound callback that takes the chosen tab.
 */
package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.model.AssetHomeTopTab

internal fun AssetHomePageViewModel.requestSelectTopTabRef(): (AssetHomeTopTab) -> Unit = ::requestSelectTopTab
