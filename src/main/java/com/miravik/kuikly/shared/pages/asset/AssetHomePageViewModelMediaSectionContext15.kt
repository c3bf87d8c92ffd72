/*
 * Wraps handleMediaItemTap of a bound view model as a one-argument function, so a tapped
 * AssetItemUiModel reaches the view model.
 */
package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.model.AssetItemUiModel
import kotlin.Unit
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class AssetHomePageViewModelMediaSectionContext15(receiver: Any?) : FunctionReferenceImpl(
    1,
    receiver,
    AssetHomePageViewModel::class.java,
    "handleMediaItemTap",
    "handleMediaItemTap(Lcom/miravik/kuikly/shared/model/AssetItemUiModel;)V",
    0
), Function1<AssetItemUiModel, Unit> {
    /**
     * Returns Unit, matching the trailing "V" in the signature string, and forwards the item
     * unchanged.
     */
    override fun invoke(p0: AssetItemUiModel): Unit = (this.receiver as AssetHomePageViewModel).handleMediaItemTap(p0)
}
