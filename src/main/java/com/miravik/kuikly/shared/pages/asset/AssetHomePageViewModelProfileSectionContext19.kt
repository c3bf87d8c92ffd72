/*
 * Wraps requestExpandIntro of a bound view model as a no-argument function, so a holder can ask
 * for the intro to expand.
 */
package com.miravik.kuikly.shared.pages.asset

import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class AssetHomePageViewModelProfileSectionContext19(receiver: Any?) : FunctionReferenceImpl(
    0,
    receiver,
    AssetHomePageViewModel::class.java,
    "requestExpandIntro",
    "requestExpandIntro()V",
    0
), Function0<Unit> {
    /**
     * The receiver must be an AssetHomePageViewModel, or the cast throws.
     */
    override fun invoke(): Unit = (this.receiver as AssetHomePageViewModel).requestExpandIntro()
}
