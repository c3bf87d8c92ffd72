/*
 * Wraps mediaTabsFor of a bound view model as a function from an AssetHomeTopTab to a list.
 */
package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.model.AssetHomeTopTab
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class AssetHomePageViewModelMediaSectionContext2(receiver: Any?) : FunctionReferenceImpl(
    1,
    receiver,
    AssetHomePageViewModel::class.java,
    "mediaTabsFor",
    "mediaTabsFor(Lcom/miravik/kuikly/shared/model/AssetHomeTopTab;)Ljava/util/List;",
    0
), Function1<AssetHomeTopTab, List<*>> {
    /**
     * The element type is not kept, because the result is typed List<*>, so callers must cast
     * elements themselves.
     */
    override fun invoke(p0: AssetHomeTopTab): List<*> = (this.receiver as AssetHomePageViewModel).mediaTabsFor(p0)
}
