/*
 * Exposes profileName of a bound view model as a no-argument function returning a String.
 */
package com.miravik.kuikly.shared.pages.asset

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class AssetHomePageViewModelProfileSectionContext12(receiver: Any?) : FunctionReferenceImpl(
    0,
    receiver,
    AssetHomePageViewModel::class.java,
    "profileName",
    "profileName()Ljava/lang/String;",
    0
), Function0<String> {
    /**
     * The name is read from the view model on every call, and nothing is stored here.
     */
    override fun invoke(): String = (this.receiver as AssetHomePageViewModel).profileName()
}
