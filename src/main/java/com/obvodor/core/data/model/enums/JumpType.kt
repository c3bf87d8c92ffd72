/*
 * Maps lowercase jump-target strings to constants; unlike the integer enums it has no unknown
 * entry, so fromValue may return null while fromValueOrDefault substitutes APP.
 */
package com.obvodor.core.data.model.enums

/**
 * 跳转类型
 */
enum class JumpType(val value: String) {
    ASSET("asset"),               // 跳转素材
    INSPIRATION("inspiration"),   // 跳转灵感
    ACTIVITY("activity"),         // 跳转活动
    APP("app");

    companion object {
        fun fromValue(value: String): JumpType? =
                values().firstOrNull { it.value == value }

        /**
         * Matching is on value and is case-sensitive, so "ASSET" or "video" both fall back to the
         * default.
         */
        fun fromValueOrDefault(value: String, defaultValue: JumpType = APP): JumpType =
                fromValue(value) ?: defaultValue

        fun valuesList(): List<String> =
                values().map { it.value }
    }
}
