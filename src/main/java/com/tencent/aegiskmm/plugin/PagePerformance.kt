/*
 * Hooks a performance observer into the pager on install and unhooks it on uninstall, passing an
 * optional resource load cost and three extension strings.
 */
package com.tencent.aegiskmm.plugin

import com.tencent.aegiskmm.bean.Plugin

class PagePerformance(
    private val resLoadCost: Long? = null,
    private val ext1: String = "",
    private val ext2: String = "",
    private val ext3: String = "",
): Plugin() {

    /**
     * One instance per plugin, so removal targets the same observer that was added.
     */
    private val performObserver = PagePerformanceObserver(this,resLoadCost,ext1,ext2,ext3)

    override fun install() {
        pager.addPagerEventObserver(performObserver)
    }

    override fun unInstall() {
        pager.removePagerEventObserver(performObserver)
    }

    override fun ready() {

    }
}
