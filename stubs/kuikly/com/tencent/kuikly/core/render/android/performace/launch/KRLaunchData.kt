// Stand-in for Kuikly (not served by any registry): written for this project from its call sites.
package com.tencent.kuikly.core.render.android.performace.launch

/** Launch figures of one render view, in milliseconds. */
class KRLaunchData(val firstFramePaintCost: Long)
