/*
 * Attribute set whose src call stores the url under the "src" key and returns itself, so calls can
 * be chained.
 */
package com.miravik.kuikly.shared.components.common

import com.tencent.kuikly.core.base.Attr

class ReferencePreviewImageAttr : Attr() {
    fun src(url: String): ReferencePreviewImageAttr {
        "src" with url
        return this
    }
}
