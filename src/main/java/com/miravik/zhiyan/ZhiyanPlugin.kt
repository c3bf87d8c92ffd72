/*
 * Plugins receive the core in onInit and may rewrite each report in beforeReport.
 */
package com.miravik.zhiyan

/**
 * 插件接口
 */
interface ZhiyanPlugin {
    val name: String
    val version: String
    fun onInit(core: ZhiyanCore)

    fun beforeReport(data: ZhiyanReportData): ZhiyanReportData = data
}
