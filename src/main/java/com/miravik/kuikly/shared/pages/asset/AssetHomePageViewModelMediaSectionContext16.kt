/*
 * Exposes itemLabel of a bound view model as a function that maps an AssetItemUiModel to a String.
 */
package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.model.AssetItemUiModel
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The arity, owner class, name and signature together identify the referenced method for
 * reflection and reference equality.
 */
internal class AssetHomePageViewModelMediaSectionContext16(receiver: Any?) : FunctionReferenceImpl(
    1,
    receiver,
    AssetHomePageViewModel::class.java,
    "itemLabel",
    "itemLabel(Lcom/miravik/kuikly/shared/model/AssetItemUiModel;)Ljava/lang/String;",
    0
), Function1<AssetItemUiModel, String> {
    override fun invoke(p0: AssetItemUiModel): String = (this.receiver as AssetHomePageViewModel).itemLabel(p0)
}
