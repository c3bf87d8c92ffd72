/*
 * Tracks page views that the host app reports by hand. onPageEnter closes the previous page,
 * records the new one and reports a PV event. onPageLeave reports the time spent on the current
 * page. The single currentPage record is state shared between these calls and beforeReport.
 * beforeReport stamps the current page path on outgoing reports that lack one and marks PV reports
 * with isLoggedIn. Nothing is reported until onInit has supplied the core.
 */
package com.miravik.zhiyan

private data class PageRecord(
    val pagePath: String,
    val enterTime: Long,
    val params: Map<String, Any?>?,
)

/**
 * PV 插件
 * 需要业务方在页面切换时手动调用 onPageEnter/onPageLeave
 */
class ZhiyanPVPlugin(
    private val options: ZhiyanPVPluginOptions = ZhiyanPVPluginOptions(),
) : ZhiyanPlugin {
    override val name: String = "pv"
    override val version: String = "0.2.0"

    private var core: ZhiyanCore? = null
    private var currentPage: PageRecord? = null

    override fun onInit(core: ZhiyanCore) {
        this.core = core
    }

    /**
     * 页面进入（业务方需要手动调用）
     */
    fun onPageEnter(
        pagePath: String,
        params: Map<String, Any?>? = null,
    ) {
        // Calls made before onInit are ignored. An ignored page neither reports nor replaces the
        // current page.
        val core = this.core ?: return

        if (options.ignorePages.contains(pagePath)) return

        // The referrer must be read before reportPageLeave runs, because that call may clear
        // currentPage.
        val referrer = currentPage?.pagePath

        // 上报上一个页面的离开事件
        reportPageLeave()

        currentPage =
            PageRecord(
                pagePath = pagePath,
                enterTime = System.currentTimeMillis(),
                params = params,
            )

        val dataMap =
            mutableMapOf<String, Any?>(
                "pagePath" to pagePath,
            )

        if (referrer != null) {
            dataMap["referrer"] = referrer
        }

        if (params != null) {
            dataMap["params"] = params
        }

        core.report(
            ZhiyanReportData(
                type = ZhiyanReportType.PV,
                name = options.eventName,
                timestamp = System.currentTimeMillis(),
                businessFields = dataMap,
            ),
        )
    }

    /**
     * 页面离开（业务方需要手动调用）
     */
    fun onPageLeave() {
        reportPageLeave()
    }

    override fun beforeReport(data: ZhiyanReportData): ZhiyanReportData {
        var payload = data

        // 自动注入 pagePath
        currentPage?.let { page ->
            val existingPagePath = payload.businessFields?.get("pagePath") as? String
            // A missing, empty or non-string pagePath is filled in. A non-empty pagePath set by
            // the caller is kept.
            if (existingPagePath.isNullOrEmpty()) {
                val updated = payload.businessFields?.toMutableMap() ?: mutableMapOf()
                updated["pagePath"] = page.pagePath
                payload = payload.copy(businessFields = updated)
            }
        }

        // 自动注入 isLoggedIn
        if (payload.type == ZhiyanReportType.PV) {
            // Whether the user is logged in depends only on userId at this point: null or empty
            // counts as logged out.
            val isLoggedIn = !payload.userId.isNullOrEmpty()
            val updated = payload.businessFields?.toMutableMap() ?: mutableMapOf()
            updated["isLoggedIn"] = isLoggedIn
            payload = payload.copy(businessFields = updated)
        }

        return payload
    }

    private fun reportPageLeave() {
        val core = this.core ?: return
        val current = currentPage ?: return

        // When trackDuration is false, this returns before clearing currentPage. No leave event is
        // sent, and the page stays current until the next onPageEnter replaces it.
        if (!options.trackDuration) return

        currentPage = null

        // Example: a page entered at 1000 ms and left at 4500 ms gives a duration of 3500.
        val duration = System.currentTimeMillis() - current.enterTime
        core.report(
            ZhiyanReportData(
                type = ZhiyanReportType.PV,
                name = "page_leave",
                timestamp = System.currentTimeMillis(),
                businessFields =
                    mutableMapOf<String, Any?>(
                        "pagePath" to current.pagePath,
                        "duration" to duration,
                        "params" to current.params,
                    ),
            ),
        )
    }
}
