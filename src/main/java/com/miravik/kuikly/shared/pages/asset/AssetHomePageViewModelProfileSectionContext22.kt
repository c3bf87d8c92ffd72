/*
 * Exposes requestOpenFollowList of a bound view model as a one-argument function taking an Int.
 */
package com.miravik.kuikly.shared.pages.asset

import kotlin.Unit
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class AssetHomePageViewModelProfileSectionContext22(receiver: Any?) : FunctionReferenceImpl(
    1,
    receiver,
    AssetHomePageViewModel::class.java,
    "requestOpenFollowList",
    "requestOpenFollowList(I)V",
    0
), Function1<Int, Unit> {
    /**
     * The Int is forwarded unchanged, and the call returns Unit, matching "(I)V" in the signature
     * string.
     */
    override fun invoke(p1: Int): Unit = (this.receiver as AssetHomePageViewModel).requestOpenFollowList(p1)
}
