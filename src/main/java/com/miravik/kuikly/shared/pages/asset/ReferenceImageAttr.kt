package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.components.common.ReferencePreviewImageAttr

/**
 * 参考图片的视图属性修改
 *
 * @param referImageUrl 参考图片 url
 */
internal class ReferenceImageAttr(private val referImageUrl: String) : ViewAttr<ReferencePreviewImageAttr>() {
    override fun body(attr: ReferencePreviewImageAttr) {
        // Fixed 120 by 120 square whatever the source size, with 18 corner radius.
        attr.width(120f)
        attr.height(120f)
        attr.src(referImageUrl)
        attr.borderRadius(18f)
    }

}
