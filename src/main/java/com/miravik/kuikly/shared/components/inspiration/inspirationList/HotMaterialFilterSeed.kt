package com.miravik.kuikly.shared.components.inspiration.inspirationList

/**
 * One option of the hot material filter sheet before it gets its selection state: the id sent in
 * the filter (or a local "…_all" id) and the title shown.
 */
data class HotMaterialFilterSeed(
    val id: String,
    val title: String,
)
