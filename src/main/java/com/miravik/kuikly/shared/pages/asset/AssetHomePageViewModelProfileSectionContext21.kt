/*
 * Wraps canOpenFollowList of a bound view model as a function from an Int index to a Boolean.
 */
package com.miravik.kuikly.shared.pages.asset

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class AssetHomePageViewModelProfileSectionContext21(receiver: Any?) : FunctionReferenceImpl(
    1,
    receiver,
    AssetHomePageViewModel::class.java,
    "canOpenFollowList",
    "canOpenFollowList(I)Z",
    0
), Function1<Int, Boolean> {
    /**
     * The "(I)Z" signature takes a primitive int, and the boxed Int from Function1 is unboxed
     * here.
     */
    override fun invoke(p1: Int): Boolean = (this.receiver as AssetHomePageViewModel).canOpenFollowList(p1)
}
