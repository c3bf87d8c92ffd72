/*
 * One sub-tab entry, tying a key and label to a numeric data tab index, with an optional icon
 * asset.
 */
package com.miravik.kuikly.shared.components.inspiration.inspirationList

data class InspirationSecondaryTabConfig(
    val key: String,
    val label: String,
    val dataTabIndex: Int,
    val selectedIconAsset: String? = null,
)
