/*
 * Wraps waterfallPreloadDistance of a bound view model as a no-argument function returning a
 * Float.
 */
package com.miravik.kuikly.shared.pages.asset

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class AssetHomePageViewModelMediaSectionContext13(receiver: Any?) : FunctionReferenceImpl(
    0,
    receiver,
    AssetHomePageViewModel::class.java,
    "waterfallPreloadDistance",
    "waterfallPreloadDistance()F",
    0
), Function0<Float> {
    /**
     * The trailing "F" in the signature string matches this Float return type.
     */
    override fun invoke(): Float = (this.receiver as AssetHomePageViewModel).waterfallPreloadDistance()
}
