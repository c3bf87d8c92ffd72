/*
 * Immutable description of one filter tab: its content mode, search placeholder and query, three
 * option lists, and the grid column count, which defaults to 2.
 */
package com.miravik.kuikly.shared.components.inspiration.inspirationList

data class FilterBottomSheetTab(
    val id: String = "",
    val title: String = "",
    val mode: FilterBottomSheetContentMode = FilterBottomSheetContentMode.GRID,
    val searchPlaceholder: String = "",
    val searchQuery: String = "",
    val primaryOptions: List<FilterBottomSheetOption> = emptyList(),
    val secondaryOptions: List<FilterBottomSheetOption> = emptyList(),
    val gridOptions: List<FilterBottomSheetOption> = emptyList(),
    val gridColumnCount: Int = 2
)
