/*
 * Exposes cardWidth of a bound view model as a no-argument function returning a Float.
 */
package com.miravik.kuikly.shared.pages.asset

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class AssetHomePageViewModelMediaSectionContext6(receiver: Any?) : FunctionReferenceImpl(
    0,
    receiver,
    AssetHomePageViewModel::class.java,
    "cardWidth",
    "cardWidth()F",
    0
), Function0<Float> {
    /**
     * Reads the width from the view model on every call, and nothing is stored here.
     */
    override fun invoke(): Float = (this.receiver as AssetHomePageViewModel).cardWidth()
}
