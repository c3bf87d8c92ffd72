/*
 * Holds one top-level tab and its sub-tabs; without an explicit default, the default sub-tab key
 * is the first sub-tab's key, or empty when there are no sub-tabs.
 */
package com.miravik.kuikly.shared.components.inspiration.inspirationList

data class InspirationPrimaryTabConfig(
    val key: String,
    val label: String,
    val secondaryTabs: List<InspirationSecondaryTabConfig>,
    val selectedEmoji: String = "",
    val defaultSecondaryTabKey: String = secondaryTabs.firstOrNull()?.key.orEmpty(),
)
