/*
 * Exposes markIntroCanExpand of a bound view model as a one-argument function taking a String.
 */
package com.miravik.kuikly.shared.pages.asset

import kotlin.Unit
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class AssetHomePageViewModelProfileSectionContext16(receiver: Any?) : FunctionReferenceImpl(
    1,
    receiver,
    AssetHomePageViewModel::class.java,
    "markIntroCanExpand",
    "markIntroCanExpand(Ljava/lang/String;)V",
    0
), Function1<String, Unit> {
    /**
     * The string is forwarded unchanged, and the result is Unit, matching the trailing "V" in the
     * signature.
     */
    override fun invoke(p0: String): Unit = (this.receiver as AssetHomePageViewModel).markIntroCanExpand(p0)
}
