/*
 * Holds a serializable code and message pair; when the code key is absent, code decodes as -1.
 */
package com.miravik.kuikly.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class AssetDeleteBody(
    val code: Int = -1,
    val message: String = ""
)
