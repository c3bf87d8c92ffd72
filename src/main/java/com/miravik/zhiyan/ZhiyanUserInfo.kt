/*
 * Holds user identity that merges field by field, so null fields in an update leave existing
 * values untouched.
 */
package com.miravik.zhiyan

data class ZhiyanUserInfo(
    var userId: String? = null,
    private var username: String? = null,
    private var extra: MutableMap<String, Any> = mutableMapOf()
) {
    fun merge(other: ZhiyanUserInfo) {
        other.userId?.let { userId = it }
        other.username?.let { username = it }
        extra.putAll(other.extra)
    }
}
