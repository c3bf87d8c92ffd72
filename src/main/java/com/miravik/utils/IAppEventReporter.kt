package com.miravik.utils

/**
 * Only extra, pageName, flag and remark have defaults, so callers must always pass the first four.
 */
interface IAppEventReporter {
    /**
     * 报告灵感详情页跳转事件.
     */
    fun reportInspirationDetailJump(
        inspirationId: String,
        sourcePage: String,
        action: String,
        entryPoint: String,
        extra: String? = null,
        pageName: String = "unknown",
        flag: Boolean? = null,
        remark: String? = null
    )
}
