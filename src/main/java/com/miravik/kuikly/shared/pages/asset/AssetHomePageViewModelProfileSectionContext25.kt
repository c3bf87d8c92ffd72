/*
 * Wraps statLabelAt of a bound view model as a function from an Int position to a String.
 */
package com.miravik.kuikly.shared.pages.asset

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class AssetHomePageViewModelProfileSectionContext25(receiver: Any?) : FunctionReferenceImpl(
    1,
    receiver,
    AssetHomePageViewModel::class.java,
    "statLabelAt",
    "statLabelAt(I)Ljava/lang/String;",
    0
), Function1<Int, String> {
    /**
     * The position is forwarded as given, so any range check is left to the view model.
     */
    override fun invoke(p1: Int): String = (this.receiver as AssetHomePageViewModel).statLabelAt(p1)
}
