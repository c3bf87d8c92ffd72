/*
 * Exposes requestRetryTab of a bound view model as a one-argument function, so a holder can pass
 * the AssetHomeContentKey to retry.
 */
package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.model.AssetHomeContentKey
import kotlin.Unit
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The arity of 1 matches Function1 and the single parameter in the signature string.
 */
internal class AssetHomePageViewModelMediaSectionContext11(receiver: Any?) : FunctionReferenceImpl(
    1,
    receiver,
    AssetHomePageViewModel::class.java,
    "requestRetryTab",
    "requestRetryTab(Lcom/miravik/kuikly/shared/model/AssetHomeContentKey;)V",
    0
), Function1<AssetHomeContentKey, Unit> {
    override fun invoke(p0: AssetHomeContentKey): Unit = (this.receiver as AssetHomePageViewModel).requestRetryTab(p0)
}
