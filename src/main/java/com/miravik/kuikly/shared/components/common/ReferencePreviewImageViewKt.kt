/*
 * Builder extension that adds a new ReferencePreviewImageView child and runs init on it.
 */
package com.miravik.kuikly.shared.components.common

import com.tencent.kuikly.core.base.ViewContainer

fun ViewContainer<*, *>.ReferencePreviewImage(init: ReferencePreviewImageView.() -> Unit) {
    addChild(ReferencePreviewImageView(), init)
}
