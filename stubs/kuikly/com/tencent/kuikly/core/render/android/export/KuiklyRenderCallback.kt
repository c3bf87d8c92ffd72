// Stand-in for Kuikly (not served by any registry): written for this project from its call sites.
package com.tencent.kuikly.core.render.android.export

/** Answers a page's module call (a Map, String, Boolean or null). */
typealias KuiklyRenderCallback = (result: Any?) -> Unit
