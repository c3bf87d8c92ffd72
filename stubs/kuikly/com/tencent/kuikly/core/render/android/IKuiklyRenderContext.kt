// Stand-in for Kuikly (not served by any registry): written for this project from its call sites.
package com.tencent.kuikly.core.render.android

import android.content.Context

/** The render view a call comes from. */
interface IKuiklyRenderContext {
    val context: Context
}

class KuiklyRenderViewContext(override val context: Context) : IKuiklyRenderContext
