/*
 * Serializable paging metadata with a derived next-page flag.
 */
package com.miravik.kuikly.shared.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName

@Serializable
data class PageInfo(
    val page: Int,
    @SerialName("page_size") val pageSize: Int,
    @SerialName("total_number") val total: Int,
    @SerialName("total_page") val totalPages: Int,
) {
    /**
     * Page 3 of 3 gives false; page 3 of 5 gives true.
     */
    val hasNext: Boolean
        get() = page < totalPages
}
