/*
 * Wraps shouldEnableItemBottomBounce of a bound view model as a no-argument function returning a
 * Boolean.
 */
package com.miravik.kuikly.shared.pages.asset

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class AssetHomePageViewModelMediaSectionContext12(receiver: Any?) : FunctionReferenceImpl(
    0,
    receiver,
    AssetHomePageViewModel::class.java,
    "shouldEnableItemBottomBounce",
    "shouldEnableItemBottomBounce()Z",
    0
), Function0<Boolean> {
    /**
     * Nothing is cached here, so each call reaches the view model method again.
     */
    override fun invoke(): Boolean = (this.receiver as AssetHomePageViewModel).shouldEnableItemBottomBounce()
}
