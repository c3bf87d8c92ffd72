package com.miravik.zhiyan

/**
 * 上报类型；value 为上报数据中的 type 字段
 */
enum class ZhiyanReportType(val value: String) {
    PV("pv"),
    API("api"),
    PERFORMANCE("performance"),
    CUSTOM("custom"),
}
