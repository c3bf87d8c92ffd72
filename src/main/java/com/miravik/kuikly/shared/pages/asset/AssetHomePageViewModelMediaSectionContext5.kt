/*
 * Wraps computeContentHeight of a bound view model as a no-argument function returning a Float.
 */
package com.miravik.kuikly.shared.pages.asset

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class AssetHomePageViewModelMediaSectionContext5(receiver: Any?) : FunctionReferenceImpl(
    0,
    receiver,
    AssetHomePageViewModel::class.java,
    "computeContentHeight",
    "computeContentHeight()F",
    0
), Function0<Float> {
    /**
     * The height is fetched from the view model on each call and is never stored here.
     */
    override fun invoke(): Float = (this.receiver as AssetHomePageViewModel).computeContentHeight()
}
