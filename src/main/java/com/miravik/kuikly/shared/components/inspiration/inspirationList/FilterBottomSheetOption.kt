/*
 * Immutable option in a filter list; the defaults give an empty, unselected, enabled entry.
 */
package com.miravik.kuikly.shared.components.inspiration.inspirationList

data class FilterBottomSheetOption(
    val id: String = "",
    val title: String = "",
    val selected: Boolean = false,
    val hasSelectedChildren: Boolean = false,
    val enabled: Boolean = true
)
