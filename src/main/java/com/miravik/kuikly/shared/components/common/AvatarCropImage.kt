/*
 * Adds a new AvatarCropImageView to this container, configured by the init block.
 */
package com.miravik.kuikly.shared.components.common

import com.tencent.kuikly.core.base.ViewContainer

internal fun ViewContainer<*, *>.AvatarCropImage(
    init: AvatarCropImageView.() -> Unit
) {
    addChild(AvatarCropImageView(), init)
}
