/*
 * Holds one report and flattens it into the map used for upload.
 */
package com.miravik.zhiyan

/**
 * 标准数据格式
 */
data class ZhiyanReportData(
    val type: ZhiyanReportType,
    val name: String,
    var timestamp: Long,
    private var traceId: String? = null,
    var userId: String? = null,
    val businessFields: Map<String, Any?>? = null, // 业务自定义字段（展平在 payload 中）
    var data: Map<String, Any?>? = null,
    var tags: Map<String, Any?>? = null,
) {
    /**
     * 转换为字典用于上报
     * businessFields 中的字段会直接展平在 payload 中
     */
    fun toMap(): Map<String, Any?> {
        val result =
            mutableMapOf<String, Any?>(
                "type" to type.value,
                "name" to name,
                "timestamp" to timestamp,
            )

        // A null traceId or userId is left out rather than written as null.
        traceId?.let { result["traceId"] = it }
        userId?.let { result["userId"] = it }

        // 业务自定义字段直接展平到根层
        businessFields?.let { fields ->
            result.putAll(fields)
        }

        // Business fields are merged after the core keys, so a business key such as name
        // overwrites the core entry. Non-null data and non-empty tags then overwrite any business
        // key with the same name, and an empty tags map is omitted.
        data?.let { result["data"] = it }
        tags?.takeIf { it.isNotEmpty() }?.let { result["tags"] = it }

        return result
    }
}
