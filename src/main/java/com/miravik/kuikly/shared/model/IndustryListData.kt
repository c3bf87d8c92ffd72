/*
 * Decodes the "industry_list" JSON key into a list of IndustryItem entries, empty when absent.
 */
package com.miravik.kuikly.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class IndustryListData(
    @SerialName("industry_list") val industryList: List<IndustryItem> = emptyList(),
)
