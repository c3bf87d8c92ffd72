/*
 * Immutable empty-state settings: a title and an optional create-action flag.
 */
package com.miravik.kuikly.shared.pages.asset

data class AssetEmptyStateConfig(
    val title: String,
    val showCreateAction: Boolean = false,
)
