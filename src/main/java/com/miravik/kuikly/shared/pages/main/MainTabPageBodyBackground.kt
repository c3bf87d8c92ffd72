/*
 * An attribute block that paints the main tab body a dark solid color.
 */
package com.miravik.kuikly.shared.pages.main

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ContainerAttr

private val MainTabPageBodyBackground: ContainerAttr.() -> Unit = {
    backgroundColor(Color(0xFF111111))
}
