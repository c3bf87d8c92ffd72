/*
 * Identifies which kind of audit set an asset's status, by integer codes 0 to 5. Codes 0 to 3
 * carry the same values as the AuditFrom entries, and 4 and 5 add the watermark audits. Unmatched
 * codes or names resolve to ASSET_STATUS_FROM_UNKNOWN.
 */
package com.obvodor.core.data.model.enums

/**
 * 审核类型
 */
enum class AssetStatusFrom(val value: Int) {
    ASSET_STATUS_FROM_UNKNOWN(0),        // 未知审核类型
    ASSET_STATUS_FROM_XINAN_AUDIT(1),    // 信安审核
    ASSET_STATUS_FROM_MANUAL(2),         // 人工审核
    ASSET_STATUS_FROM_MKT_AUDIT(3),      // 营销审核
    ASSET_STATUS_FROM_EXPLICIT_WATERMARK(4),      // 显式水印审核
    ASSET_STATUS_FROM_BLIND_WATERMARK(5);         // 盲水印审核

    companion object {
        fun fromValue(value: Int): AssetStatusFrom =
                AssetStatusFrom.values().firstOrNull { it.value == value } ?: ASSET_STATUS_FROM_UNKNOWN
        fun fromName(name: String): AssetStatusFrom =
                AssetStatusFrom.values().firstOrNull { it.name == name } ?: ASSET_STATUS_FROM_UNKNOWN
    }
}
