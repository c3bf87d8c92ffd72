/*
 * Opens the inspiration detail page and reports each stage of the jump to an event reporter, if
 * one is set. The order is: log the call, report "navigate_called", call
 * InspirationKuiklyNavigator.open, then report "route_arrival" with success. Any Exception thrown
 * on the way is logged and reported as "route_exception" with its message, so callers never see
 * it. Each report is skipped when AppEventReporterHolder.reporter is null.
 */
package com.teldano

import android.content.Context
import com.miravik.kuikly.inspiration.InspirationKuiklyNavigator
import com.miravik.utils.AppEventReporterHolder
import com.miravik.utils.IAppEventReporter
import com.obvodor.util.LogUtil

/**
 * 全局导航管理器
 * 提供统一的页面跳转方法
 */
object NavigationManager {

    /**
     * 跳转到灵感素材详情页
     *
     * @param context 上下文
     * @param assetId 素材ID
     * @param tabType Tab类型
     * @param index 当前索引
     * @param shareKey 分享key
     * @param source 来源标识（用于区分调用位置）
     * @param assetIds 当前页面的 assetIds 列表
     */
    fun navigateToInspirationDetail(
        context: Context,
        assetId: String,
        tabType: String,
        index: String,
        shareKey: String? = null,
        source: String = "unknown",
        assetIds: List<String>? = null
    ) {
        try {
            // A null shareKey logs as empty and a null assetIds logs a size of 0.
            LogUtil.d("NavigationManager","navigateToInspirationDetail source=${source} assetId=${assetId} tabType=${tabType} index=${index} shareKey=${shareKey.orEmpty()} assetIds=${assetIds.orEmpty().size}")
            // The holder is read again for each later report, so a reporter set or cleared during
            // open changes which reports are sent.
            val reporter = AppEventReporterHolder.reporter
            reporter?.reportInspirationDetailJump(
                source = source,
                assetId = assetId,
                tabType = tabType,
                index = index,
                shareKey = shareKey,
                stage = "navigate_called"
            )
            InspirationKuiklyNavigator.open(context, assetId, tabType, index, assetIds, shareKey, source)
            // Arrival means only that open returned without throwing.
            LogUtil.d("NavigationManager","inspiration_detail_route_arrival source=$source")
            AppEventReporterHolder.reporter?.reportInspirationDetailJump(
                source = source,
                assetId = assetId,
                tabType = tabType,
                index = index,
                shareKey = shareKey,
                stage = "route_arrival",
                success = true
            )

        } catch (e: Exception) {
            // Only Exception is caught, so Errors still propagate. An exception from the first
            // report also lands here, and then open is never called.
            LogUtil.e("NavigationManager","navigateToInspirationDetail exception: ${e.message}", e)
            AppEventReporterHolder.reporter?.reportInspirationDetailJump(
                source = source,
                assetId = assetId,
                tabType = tabType,
                index = index,
                shareKey = shareKey,
                stage = "route_exception",
                success = false,
                errorMessage = e.message
            )
        }
    }

}
