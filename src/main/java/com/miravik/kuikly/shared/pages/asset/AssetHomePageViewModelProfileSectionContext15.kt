/*
 * Wraps introText of a bound view model as a no-argument function returning a String.
 */
package com.miravik.kuikly.shared.pages.asset

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class AssetHomePageViewModelProfileSectionContext15(receiver: Any?) : FunctionReferenceImpl(
    0,
    receiver,
    AssetHomePageViewModel::class.java,
    "introText",
    "introText()Ljava/lang/String;",
    0
), Function0<String> {
    /**
     * The text is read anew on each call, and this wrapper keeps no copy.
     */
    override fun invoke(): String = (this.receiver as AssetHomePageViewModel).introText()
}
