/*
 * Exposes requestCollapseIntro of a bound view model as a no-argument function, the counterpart of
 * the expand request.
 */
package com.miravik.kuikly.shared.pages.asset

import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class AssetHomePageViewModelProfileSectionContext20(receiver: Any?) : FunctionReferenceImpl(
    0,
    receiver,
    AssetHomePageViewModel::class.java,
    "requestCollapseIntro",
    "requestCollapseIntro()V",
    0
), Function0<Unit> {
    /**
     * Returns Unit, matching the "()V" signature passed to the constructor.
     */
    override fun invoke(): Unit = (this.receiver as AssetHomePageViewModel).requestCollapseIntro()
}
