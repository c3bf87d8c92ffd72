/*
 * Identifies one content list by its top tab and media tab. Two keys are equal when both tabs
 * match.
 */
package com.miravik.kuikly.shared.model

data class AssetHomeContentKey(
    val topTab: AssetHomeTopTab,
    val mediaTab: AssetHomeMediaTab,
)
