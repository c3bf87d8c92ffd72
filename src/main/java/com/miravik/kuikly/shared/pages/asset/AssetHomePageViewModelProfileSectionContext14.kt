/*
 * Exposes introContentWidth of a bound view model as a no-argument function returning a Float.
 */
package com.miravik.kuikly.shared.pages.asset

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class AssetHomePageViewModelProfileSectionContext14(receiver: Any?) : FunctionReferenceImpl(
    0,
    receiver,
    AssetHomePageViewModel::class.java,
    "introContentWidth",
    "introContentWidth()F",
    0
), Function0<Float> {
    /**
     * The width is fetched on each call, so it follows whatever the view model returns at that
     * moment.
     */
    override fun invoke(): Float = (this.receiver as AssetHomePageViewModel).introContentWidth()
}
