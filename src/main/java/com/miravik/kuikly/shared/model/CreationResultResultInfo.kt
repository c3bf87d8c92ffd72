/*
 * Wraps an optional resource record; a missing resource key decodes to null.
 */
package com.miravik.kuikly.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class CreationResultResultInfo(
    val resource: CreationResultResourceInfo? = null,
)
