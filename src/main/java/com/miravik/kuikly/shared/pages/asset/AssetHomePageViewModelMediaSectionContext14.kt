/*
 * Exposes requestLoadNextPage of a bound view model as a function of one AssetHomeContentKey, so a
 * holder can ask for the next page of that content.
 */
package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.model.AssetHomeContentKey
import kotlin.Unit
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class AssetHomePageViewModelMediaSectionContext14(receiver: Any?) : FunctionReferenceImpl(
    1,
    receiver,
    AssetHomePageViewModel::class.java,
    "requestLoadNextPage",
    "requestLoadNextPage(Lcom/miravik/kuikly/shared/model/AssetHomeContentKey;)V",
    0
), Function1<AssetHomeContentKey, Unit> {
    /**
     * The key is forwarded unchanged, and a receiver of any other type fails the cast.
     */
    override fun invoke(p0: AssetHomeContentKey): Unit = (this.receiver as AssetHomePageViewModel).requestLoadNextPage(p0)
}
