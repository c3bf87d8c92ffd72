/*
 * Wraps emptyStateConfig of a bound view model as a no-argument function returning its
 * AssetEmptyStateConfig.
 */
package com.miravik.kuikly.shared.pages.asset

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class AssetHomePageViewModelMediaSectionContext9(receiver: Any?) : FunctionReferenceImpl(
    0,
    receiver,
    AssetHomePageViewModel::class.java,
    "emptyStateConfig",
    "emptyStateConfig()Lcom/miravik/kuikly/shared/pages/asset/AssetEmptyStateConfig;",
    0
), Function0<AssetEmptyStateConfig> {
    /**
     * Each call forwards to the view model, so no config object is held by this wrapper.
     */
    override fun invoke(): AssetEmptyStateConfig = (this.receiver as AssetHomePageViewModel).emptyStateConfig()
}
