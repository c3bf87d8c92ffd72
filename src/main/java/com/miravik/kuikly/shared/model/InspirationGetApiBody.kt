/*
 * Decodes a response holding one InspirationAsset; code and message stay private, and data is null
 * when absent.
 */
package com.miravik.kuikly.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class InspirationGetApiBody(
    private val code: Int = -1,
    private val message: String = "",
    val data: InspirationAsset? = null,
)
