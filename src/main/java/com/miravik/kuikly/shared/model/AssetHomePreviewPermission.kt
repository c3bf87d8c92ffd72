/*
 * Flags for which preview actions are offered; every action defaults to allowed unless a caller
 * passes false.
 */
package com.miravik.kuikly.shared.model

data class AssetHomePreviewPermission(
    val canDelete: Boolean = true,
    val canEdit: Boolean = true,
    val canShare: Boolean = true
)
