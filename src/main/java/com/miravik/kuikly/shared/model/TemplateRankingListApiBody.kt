/*
 * Decodes a ranking list reply; a missing code decodes as -1 and missing data as null.
 */
package com.miravik.kuikly.shared.model

import kotlinx.serialization.Serializable

@Serializable
internal data class TemplateRankingListApiBody(
    val code: Int = -1,
    val message: String = "",
    val data: TemplateRankingListData? = null,
)
