/*
 * Decodes an industry tags reply; only the tag list is readable outside this class, and it
 * defaults to empty.
 */
package com.miravik.kuikly.shared.model

import kotlinx.serialization.Serializable

@Serializable
internal data class TemplateIndustryTagsApiBody(
    private val code: Int = -1,
    private val message: String = "",
    val data: List<String> = emptyList(),
)
