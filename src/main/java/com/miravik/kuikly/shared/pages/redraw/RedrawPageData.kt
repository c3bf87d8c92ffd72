/*
 * Serializable record of redraw inputs: source, URL, size, ids and nine-grid settings, with
 * nine-grid lists held as JSON strings.
 */
package com.miravik.kuikly.shared.pages.redraw

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding succeeds when any key is missing.
 */
@Serializable
data class RedrawPageData(
    val source: String = "",
    val resourceUrl: String = "",
    val width: Int = 0,
    val height: Int = 0,
    val assetId: String? = null,
    val taskId: String = "",
    val nineGridType: String = "",
    val nineGridSelectedIndex: Int = -1,
    val nineGridEditImagesJson: String = "",
    val nineGridReferImagesJson: String = ""
)
