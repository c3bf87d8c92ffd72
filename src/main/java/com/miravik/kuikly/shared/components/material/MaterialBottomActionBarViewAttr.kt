/*
 * The like and share counts as display strings, both defaulting to "0".
 */
package com.miravik.kuikly.shared.components.material

import com.tencent.kuikly.core.base.ComposeAttr

class MaterialBottomActionBarViewAttr : ComposeAttr() {
    var likeCount: String = "0"
    var shareCount: String = "0"
}
