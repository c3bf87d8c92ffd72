/*
 * Holds serializable paging metadata, mapping snake_case JSON keys onto fields with defaults.
 */
package com.miravik.kuikly.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 作品列表分页信息。
 */
@Serializable
data class ArtworkPageInfo(
    val page: Int = 1,
    @SerialName("page_size")
    val pageSize: Int = 20,
    @SerialName("total_number")
    val total: Int = 0,
    @SerialName("total_page")
    val totalPages: Int = 0
) {
    /**
     * Page 2 of 3 gives true; page 3 of 3 gives false.
     */
    val hasNext: Boolean
        get() = page < totalPages
}
