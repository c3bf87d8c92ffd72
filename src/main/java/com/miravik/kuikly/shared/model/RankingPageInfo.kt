/*
 * Decodes paging metadata from JSON and derives whether another page follows.
 */
package com.miravik.kuikly.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RankingPageInfo(
    @SerialName("total_number") val totalNumber: Int = 0,
    @SerialName("total_page") val totalPage: Int = 0,
    @SerialName("page_size") val pageSize: Int = 20,
    @SerialName("page_index") val pageIndex: Int = 1
) {
    /**
     * Example: page 2 of 3 gives true, page 3 of 3 gives false, and the default totalPage of 0
     * gives false.
     */
    val hasNext: Boolean get() = pageIndex < totalPage
}
