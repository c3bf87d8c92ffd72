package com.miravik.utils

/**
 * Only success and errorMessage have defaults, so callers must always pass the rest.
 */
interface IAppEventReporter {
    /**
     * 报告灵感详情页跳转事件.
     */
    fun reportInspirationDetailJump(
        source: String,
        assetId: String?,
        tabType: String?,
        index: String?,
        shareKey: String?,
        stage: String,
        success: Boolean? = null,
        errorMessage: String? = null
    )
}
