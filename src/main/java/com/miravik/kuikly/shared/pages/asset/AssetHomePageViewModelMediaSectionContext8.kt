/*
 * Exposes bottomPadding of a bound view model as a no-argument function returning a Float.
 */
package com.miravik.kuikly.shared.pages.asset

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class AssetHomePageViewModelMediaSectionContext8(receiver: Any?) : FunctionReferenceImpl(
    0,
    receiver,
    AssetHomePageViewModel::class.java,
    "bottomPadding",
    "bottomPadding()F",
    0
), Function0<Float> {
    /**
     * The "()F" signature means no parameters and a float result, which matches Function0<Float>.
     */
    override fun invoke(): Float = (this.receiver as AssetHomePageViewModel).bottomPadding()
}
