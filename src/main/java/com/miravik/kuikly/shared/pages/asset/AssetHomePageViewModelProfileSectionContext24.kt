/*
 * Exposes statCountAt of a bound view model as a function from an Int position to a String.
 */
package com.miravik.kuikly.shared.pages.asset

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class AssetHomePageViewModelProfileSectionContext24(receiver: Any?) : FunctionReferenceImpl(
    1,
    receiver,
    AssetHomePageViewModel::class.java,
    "statCountAt",
    "statCountAt(I)Ljava/lang/String;",
    0
), Function1<Int, String> {
    /**
     * The position is forwarded as given, so any range check is left to the view model.
     */
    override fun invoke(p1: Int): String = (this.receiver as AssetHomePageViewModel).statCountAt(p1)
}
