/*
 * Wraps defaultProfileAvatarSource of a bound view model as a no-argument function that yields a
 * Kuikly ImageUri for the avatar.
 */
package com.miravik.kuikly.shared.pages.asset

import com.tencent.kuikly.core.base.attr.ImageUri
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class AssetHomePageViewModelProfileSectionContext11(receiver: Any?) : FunctionReferenceImpl(
    0,
    receiver,
    AssetHomePageViewModel::class.java,
    "defaultProfileAvatarSource",
    "defaultProfileAvatarSource()Lcom/tencent/kuikly/core/base/attr/ImageUri;",
    0
), Function0<ImageUri> {
    /**
     * Each call forwards to the view model, and the receiver must be an AssetHomePageViewModel or
     * the cast throws.
     */
    override fun invoke(): ImageUri = (this.receiver as AssetHomePageViewModel).defaultProfileAvatarSource()
}
