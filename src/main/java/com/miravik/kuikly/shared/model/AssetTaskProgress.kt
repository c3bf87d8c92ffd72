/*
 * Serializable progress of an asset task as steps and a percentage; all fields have defaults, so
 * missing keys decode as zero or empty.
 */
package com.miravik.kuikly.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AssetTaskProgress(
    @SerialName("current_step")
    val currentStep: Int = 0,
    @SerialName("total_steps")
    val totalSteps: Int = 0,
    val percentage: Double = 0.0,
    @Serializable(with = ArtworkFlexibleStringSerializer::class)
    val status: String = "",
)
