// Stand-in for Aegis-KMM (Tencent's monitoring SDK, not served by any registry): the pager event
// observer of the PagePerformance plugin. With no monitoring service, it measures nothing.
package com.tencent.aegiskmm.plugin

import com.tencent.aegiskmm.bean.Plugin
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.pager.IPagerEventObserver

@Suppress("unused")
class PagePerformanceObserver(
    private val plugin: Plugin,
    private val resLoadCost: Long?,
    private val ext1: String,
    private val ext2: String,
    private val ext3: String,
) : IPagerEventObserver {
    override fun onPagerEvent(pagerEvent: String, eventData: JSONObject) {}
}
