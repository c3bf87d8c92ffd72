/*
 * Wraps an industry-list response; absent keys leave code at -1, message empty and data null.
 */
package com.miravik.kuikly.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class IndustryListApiBody(
    private val code: Int = -1,
    private val message: String = "",
    val data: IndustryListData? = null,
)
