/*
 * Keeps the last accepted first-frame paint cost in a volatile field, so values written by update
 * are visible to readers on other threads; it reads 0 until the first accepted update.
 */
package com.miravik.kuikly.aegis

import com.tencent.kuikly.core.render.android.performace.launch.KRLaunchData

/**
 * 资源加载耗时统计
 *
 * 把 Kuikly 的首屏绘制耗时（firstFramePaintCost，毫秒）近似作为资源加载耗时，供 Aegis 上报使用。
 */
object KuiklyResourceLoadTracker {
    @Volatile
    private var lastResLoadCostMs: Long = 0L

    /**
     * 从 Kuikly 首屏绘制回调更新耗时，只记录 1..60000 毫秒内的值。
     */
    fun update(launchData: KRLaunchData) {
        val cost = launchData.firstFramePaintCost
        // A cost of 0 or 75000 is ignored, and the previous value is kept.
        if (cost in 1..60_000) {
            lastResLoadCostMs = cost
        }
    }

    fun getResLoadCostMs(): Long = lastResLoadCostMs
}
