/*
 * Declares the colours for the publish success popup and a builder that adds an
 * AssetPublishSuccessPopupView child to any container, running the caller's init block on that
 * view.
 */
package com.miravik.kuikly.shared.components.asset

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer

// 发布成功浮层的展示颜色常量。
internal val PUBLISH_SUCCESS_POPUP_BORDER_COLOR = Color.WHITE.opacity(0.12f)

// 副标题文字颜色。
internal val PUBLISH_SUCCESS_POPUP_SUBTITLE_COLOR = Color(255, 255, 255, 0.6f)

// 占位色。
internal val PUBLISH_SUCCESS_POPUP_PLACEHOLDER = Color(255, 255, 255, 0.14f)

fun ViewContainer<*, *>.AssetPublishSuccessPopup(
    init: AssetPublishSuccessPopupView.() -> Unit,
) {
    addChild(AssetPublishSuccessPopupView(), init)
}
