/*
 * Wraps formatCount of a bound view model as a function that turns one String into another.
 */
package com.miravik.kuikly.shared.pages.asset

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class AssetHomePageViewModelProfileSectionContext23(receiver: Any?) : FunctionReferenceImpl(
    1,
    receiver,
    AssetHomePageViewModel::class.java,
    "formatCount",
    "formatCount(Ljava/lang/String;)Ljava/lang/String;",
    0
), Function1<String, String> {
    /**
     * The input is forwarded unchanged, and the returned String comes straight from the view
     * model.
     */
    override fun invoke(p0: String): String = (this.receiver as AssetHomePageViewModel).formatCount(p0)
}
