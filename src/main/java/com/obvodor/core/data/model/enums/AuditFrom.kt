/*
 * Encodes the audit source as integer codes 0 to 3, the same values as the first four
 * AssetStatusFrom entries; unmatched codes or names resolve to AUDIT_FROM_UNKNOWN.
 */
package com.obvodor.core.data.model.enums

/**
 * 审核类型
 */
enum class AuditFrom(val value: Int) {
    AUDIT_FROM_UNKNOWN(0),        // 未知审核类型
    AUDIT_FROM_XINAN_AUDIT(1),    // 信安审核
    AUDIT_FROM_MANUAL(2),         // 人工审核
    AUDIT_FROM_MKT_AUDIT(3);      // 营销审核

    companion object {
        fun fromValue(value: Int): AuditFrom =
                AuditFrom.values().firstOrNull { it.value == value } ?: AUDIT_FROM_UNKNOWN
        fun fromName(name: String): AuditFrom =
                AuditFrom.values().firstOrNull { it.name == name } ?: AUDIT_FROM_UNKNOWN
    }
}
