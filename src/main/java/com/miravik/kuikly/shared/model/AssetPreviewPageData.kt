/*
 * Carries the settings an asset preview page opens with, decoded or encoded through
 * kotlinx.serialization.
 */
package com.miravik.kuikly.shared.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts missing keys: absent flags become true and
 * initialIndex becomes 0.
 */
@Serializable
data class AssetPreviewPageData(
    val source: String = "asset_home",
    val selectedItemId: String? = null,
    val taskId: String? = null,
    val subTaskId: String? = null,
    val resourceId: String? = null,
    val initialIndex: Int = 0,
    val previewItemsJson: String? = null,
    val taskListJson: String? = null,
    val canDelete: Boolean = true,
    val canEdit: Boolean = true,
    val canShare: Boolean = true,
)
