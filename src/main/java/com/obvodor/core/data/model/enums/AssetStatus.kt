/*
 * Encodes the asset lifecycle as integer status codes spaced in groups: submission and review in
 * tens, watermarking at 40 to 42, compression at 50 to 52, and readiness at 100. Lookups resolve a
 * code or constant name and fall back to ASSET_STATUS_UNKNOWN.
 */
package com.obvodor.core.data.model.enums

/**
 * 素材状态
 */
enum class AssetStatus(val value: Int) {
    ASSET_STATUS_UNKNOWN(0),                       // 未知素材状态

    ASSET_STATUS_PENDING(1),                       // 待提交
    ASSET_STATUS_IN_REVIEW(10),                    // 待审核
    ASSET_STATUS_APPROVED(20),                     // 审核通过
    ASSET_STATUS_REJECTED(30),                     // 审核未通过

    ASSET_STATUS_ADD_WATERMARK_PROCESSING(40),   // 添加水印中
    ASSET_STATUS_ADD_WATERMARK_SUCCESS(41),      // 添加水印成功
    ASSET_STATUS_ADD_WATERMARK_FAILED(42),       // 添加水印失败

    ASSET_STATUS_ADD_COMPRESS_PROCESSING(50),      // 动态加速中
    ASSET_STATUS_ADD_COMPRESS_SUCCESS(51),         // 动态加速完成
    ASSET_STATUS_ADD_COMPRESS_FAILED(52),          // 动态加速失败

    ASSET_STATUS_READY(100);                       // 素材就绪

    companion object {
        /**
         * Only exact codes match, so 11 or 43, which fall between the groups, give
         * ASSET_STATUS_UNKNOWN.
         */
        fun fromValue(value: Int): AssetStatus =
                AssetStatus.values().firstOrNull { it.value == value } ?: ASSET_STATUS_UNKNOWN
        fun fromName(name: String): AssetStatus =
                AssetStatus.values().firstOrNull { it.name == name } ?: ASSET_STATUS_UNKNOWN
    }
}
