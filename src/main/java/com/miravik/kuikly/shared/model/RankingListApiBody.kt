/*
 * Decodes a ranking-list response; absent keys leave code at -1 and data null.
 */
package com.miravik.kuikly.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class RankingListApiBody(
    val code: Int = -1,
    val message: String = "",
    val data: RankingListData? = null,
)
