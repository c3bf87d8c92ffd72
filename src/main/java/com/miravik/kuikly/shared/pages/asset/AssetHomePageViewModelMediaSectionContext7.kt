/*
 * Wraps cardHeight of a bound view model as a no-argument function returning a Float.
 */
package com.miravik.kuikly.shared.pages.asset

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class AssetHomePageViewModelMediaSectionContext7(receiver: Any?) : FunctionReferenceImpl(
    0,
    receiver,
    AssetHomePageViewModel::class.java,
    "cardHeight",
    "cardHeight()F",
    0
), Function0<Float> {
    /**
     * The receiver must be an AssetHomePageViewModel, or the cast throws.
     */
    override fun invoke(): Float = (this.receiver as AssetHomePageViewModel).cardHeight()
}
