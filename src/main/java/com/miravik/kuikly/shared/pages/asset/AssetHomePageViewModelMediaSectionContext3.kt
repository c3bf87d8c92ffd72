/*
 * Exposes stateFor of a bound view model as a function that looks up the AssetHomeTabState for a
 * given AssetHomeContentKey.
 */
package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.model.AssetHomeContentKey
import com.miravik.kuikly.shared.model.AssetHomeTabState
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class AssetHomePageViewModelMediaSectionContext3(receiver: Any?) : FunctionReferenceImpl(
    1,
    receiver,
    AssetHomePageViewModel::class.java,
    "stateFor",
    "stateFor(Lcom/miravik/kuikly/shared/model/AssetHomeContentKey;)Lcom/miravik/kuikly/shared/model/AssetHomeTabState;",
    0
), Function1<AssetHomeContentKey, AssetHomeTabState> {
    /**
     * Nothing is cached, so every call with the same key asks the view model again and returns
     * whatever it gives at that moment.
     */
    override fun invoke(p0: AssetHomeContentKey): AssetHomeTabState = (this.receiver as AssetHomePageViewModel).stateFor(p0)
}
