/*
 * Exposes shouldShowDefaultProfileAvatar of a bound view model as a no-argument function returning
 * a Boolean.
 */
package com.miravik.kuikly.shared.pages.asset

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class AssetHomePageViewModelProfileSectionContext10(receiver: Any?) : FunctionReferenceImpl(
    0,
    receiver,
    AssetHomePageViewModel::class.java,
    "shouldShowDefaultProfileAvatar",
    "shouldShowDefaultProfileAvatar()Z",
    0
), Function0<Boolean> {
    /**
     * The answer is not cached here, so each call asks the view model again.
     */
    override fun invoke(): Boolean = (this.receiver as AssetHomePageViewModel).shouldShowDefaultProfileAvatar()
}
